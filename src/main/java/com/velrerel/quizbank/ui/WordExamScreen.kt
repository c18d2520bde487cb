/*
 * Shows a flashcard session for one book in two modes: words never rated, or words rated before
 * but not yet known. The words load once off the main thread, and the first 20 that qualify go
 * into a state-backed queue. The head of the queue is the current card. Rating a card removes it
 * and updates its counters in WordPrefs. Each new head resets the card to its front side and plays
 * its audio. When the queue is empty, a summary using the done count replaces the card.
 */
package com.velrerel.quizbank.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.velrerel.quizbank.data.WordEntry
import com.velrerel.quizbank.data.WordExample
import com.velrerel.quizbank.data.WordPrefs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 应试模式（exam：没见过的词）/ 温故知新（examreview：见过但未掌握的词）。
 * 闪卡：正面单词，点开看释义；自评「认识」累计到 WordPrefs.examThreshold 次记为熟词，「不认识」计数清零。
 */
@Composable
fun WordExamScreen(book: String, review: Boolean, onBack: () -> Unit) {
    // The rest of the screen depends on the shapes of these states. allEntries, showDetail,
    // playingIndex and exList are passed down as MutableState objects, so the detail view can
    // change them directly. flipped, loaded and done are plain delegated variables that only this
    // function reads.
    val ctx = LocalContext.current
    val audio = rememberWordAudio()
    val allEntries = remember { mutableStateOf(listOf<WordEntry>()) }
    val queue = remember { mutableStateListOf<WordEntry>() }
    var loaded by remember { mutableStateOf(false) }
    var flipped by remember { mutableStateOf(false) }
    val showDetail = remember { mutableStateOf(false) }
    val playingIndex = remember { mutableStateOf(-1) }
    val exList = remember { mutableStateOf(listOf<WordExample>()) }
    var done by remember { mutableStateOf(0) }

    LaunchedEffect(book, review) {
        // loadExamWords runs on the IO dispatcher. The list of all entries is kept as well,
        // because the detail view receives allEntries, not just the queued subset.
        val all = withContext(Dispatchers.IO) { loadExamWords(book, ctx) }
        allEntries.value = all
        // 每组最多 20 词；熟词不再出现
        queue.addAll(all.filter { !WordPrefs.isKnown(it.word) && (WordPrefs.examFam(it.word) > 0) == review }.take(20))
        // loaded is set only after the queue is filled, so the empty-queue summary never flashes
        // before the words arrive.
        loaded = true
    }
    // The queue is a snapshot state list, so removing its head recomposes the screen and cur
    // becomes the next entry. cur is null when the queue is empty.
    val cur = queue.firstOrNull()
    // 换词：翻回正面并读词
    LaunchedEffect(cur) {
        // This runs whenever cur changes, including after the last card when cur becomes null. In
        // that case the examples list is emptied and no audio plays.
        flipped = false; showDetail.value = false; playingIndex.value = -1
        exList.value = cur?.examples?.take(3) ?: emptyList()
        cur?.let { audio.playWord(it.word, it.audioEn) }
    }
    fun rate(known: Boolean) {
        // A call on an empty queue does nothing. A word is never re-queued: after either rating it
        // leaves this session.
        val e = queue.removeFirstOrNull() ?: return
        if (!known) WordPrefs.examFamReset(e.word)
        else if (WordPrefs.examFamAdd(e.word) >= WordPrefs.examThreshold) WordPrefs.markKnown(e.word)
        // done counts every rating, known or not, and feeds the summary text.
        done++
    }

    Scaffold(topBar = { WordExamTopBar(review, onBack) }, containerColor = MaterialTheme.colorScheme.background) { pad ->
        if (!loaded) {
            Box(Modifier.fillMaxSize().padding(pad), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
        } else if (cur == null) {
            Column(Modifier.fillMaxSize().padding(pad), Arrangement.Center, Alignment.CenterHorizontally) {
                // The summary has three cases. If anything was rated, it shows the count.
                // Otherwise the empty queue reads as nothing to review in review mode, or as all
                // words already practised in exam mode.
                Text(if (done > 0) "本组完成（$done 词）" else if (review) "暂无需要温习的词" else "本书单词都已练过",
                    style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.onSurface)
                Spacer(Modifier.height(16.dp))
                Button(onClick = onBack) { Text("返回") }
            }
        } else {
            Column(Modifier.fillMaxSize().padding(pad)) {
                Row(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    // The remaining count includes the card now on screen.
                    Text("剩 ${queue.size} 词 · 认识 ${WordPrefs.examThreshold} 次记为熟词", Modifier.weight(1f),
                        color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelLarge)
                    if (flipped) TextButton(onClick = { showDetail.value = !showDetail.value }) { Text(if (showDetail.value) "简要" else "详情") }
                }
                // The tap target turns off once the card is flipped, so it never flips back on its
                // own. Only a change of cur resets flipped.
                Box(Modifier.weight(1f).fillMaxWidth().clickable(enabled = !flipped) { flipped = true }) {
                    if (flipped) WordExamEntryContent(cur, audio, showDetail, allEntries, playingIndex, exList)
                    else Column(Modifier.fillMaxSize(), Arrangement.Center, Alignment.CenterHorizontally) {
                        WordHeader(cur, cur.word)
                        Spacer(Modifier.height(16.dp))
                        Text("点击查看释义", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
                    }
                }
                Row(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 16.dp), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                    // Either button works on the front side too, so a word can be rated without
                    // revealing its meaning.
                    OutlinedButton(onClick = { rate(false) }, modifier = Modifier.weight(1f).height(52.dp)) { Text("不认识") }
                    Button(onClick = { rate(true) }, modifier = Modifier.weight(1f).height(52.dp)) { Text("认识") }
                }
            }
        }
    }
}
