/*
 * Builds the home screen's lazy list content from a fixed set of captured state and callbacks.
 * Each invoke hands all of them, together with the given LazyListScope, to homeScreenListContent.
 * The holders are MutableState and SnapshotStateMap objects rather than plain values, so the
 * content function can read their current values when it runs.
 */
package com.velrerel.quizbank.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.velrerel.quizbank.api.ActivityApi
import com.velrerel.quizbank.data.Formula
import com.velrerel.quizbank.data.SearchHit

// Builds the home screen's lazy list content from the captured screen state.
class HomeScreenListContent(
    private val query: String,
    private val formulaHits: List<Formula>,
    private val onOpenFormulas: () -> Unit,
    private val hits: MutableState<List<SearchHit>>,
    private val searchState: MutableState<*>,
    private val onOpenQuestion: (String, String) -> Unit,
    private val onStartQuiz: (String, String) -> Unit,
    private val onOpenTeam: () -> Unit,
    private val onOpenSeed: () -> Unit,
    private val teamInfo: MutableState<ActivityApi.TeamInfo>,
    private val seedStatus: MutableState<ActivityApi.SeedStatus>,
    private val sections: List<*>,
    private val sectionExpanded: SnapshotStateMap<*, *>,
    private val onSelect: (String) -> Unit,
    private val selectedState: MutableState<*>,
) : (LazyListScope) -> Unit {
    /**
     * Can run once per scope it is given; the captured fields never change between calls.
     */
    override fun invoke(scope: LazyListScope) {
        // Arguments are positional and in field order. onOpenQuestion and onStartQuiz share the
        // type (String, String) -> Unit, and onOpenTeam and onOpenSeed share () -> Unit, so
        // swapping either pair would compile and silently misroute taps.
        homeScreenListContent(
            query, formulaHits, onOpenFormulas, hits, searchState, onOpenQuestion, onStartQuiz,
            onOpenTeam, onOpenSeed, teamInfo, seedStatus, sections, sectionExpanded, onSelect,
            selectedState, scope
        )
    }
}
