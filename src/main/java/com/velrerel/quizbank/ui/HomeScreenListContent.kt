/*
 * Builds the home screen's lazy list content from the screen's state and callbacks.
 * The holders are MutableState and SnapshotStateMap objects rather than plain values, so the
 * item content reads their current values when it runs.
 */
package com.velrerel.quizbank.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.velrerel.quizbank.api.ActivityApi
import com.velrerel.quizbank.data.Formula
import com.velrerel.quizbank.data.Repo
import com.velrerel.quizbank.data.SearchHit

// Builds the home screen's lazy list content from the captured screen state.
internal fun LazyListScope.homeScreenListContent(
    query: String,
    formulaHits: List<Formula>,
    onOpenFormulas: () -> Unit,
    hits: MutableState<List<SearchHit>>,
    searchState: MutableState<String>,
    onOpenQuestion: (String, String) -> Unit,
    onStartQuiz: (String, String) -> Unit,
    onOpenTeam: () -> Unit,
    onOpenSeed: () -> Unit,
    teamInfo: MutableState<ActivityApi.TeamInfo?>,
    seedStatus: MutableState<ActivityApi.SeedStatus?>,
    sections: List<SubjectDef>,
    sectionExpanded: SnapshotStateMap<String, Boolean>,
    onOpenBank: (String) -> Unit,
    onOpenSubject: (String) -> Unit,
) {
    // onOpenQuestion and onStartQuiz share the type (String, String) -> Unit, and onOpenTeam and
    // onOpenSeed share () -> Unit, so swapping either pair would compile and silently misroute taps.
    item(key = "search", content = fastSearchItem(searchState))
    // 搜索中：公式命中 + 题目命中，不显示其余分区
    if (query.isNotEmpty()) {
        if (formulaHits.isNotEmpty()) item(key = "formula_hits", content = formulaHitsItem(formulaHits, onOpenFormulas))
        item(key = "hit_title", content = hitCountTitleItem(hits))
        items(hits.value.size, itemContent = searchHitItem(hits.value, onOpenQuestion))
        return
    }
    item(key = "continue", content = continueLearningItem(onStartQuiz))
    item(key = "activity", content = activityZoneItem(onOpenTeam, onOpenSeed, teamInfo, seedStatus))
    for (def in sections) {
        val banks = Repo.banks.filter { it.courseName in def.courses }
        val isOpen = sectionExpanded[def.key] == true
        item(key = "subject_" + def.key, content = subjectItem(def, banks, isOpen, sectionExpanded))
        if (isOpen) {
            items(banks.size, key = { "bank_" + banks[it].bankId }, itemContent = bankItem(banks, onOpenBank))
            item(key = "more_" + def.key) {
                TextButton(onClick = { onOpenSubject(def.key) }) { Text("${def.name} · 黄金1000 与全部题库 ›") }
            }
        }
    }
}
