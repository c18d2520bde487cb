/*
 * Shows one exam word as its detail view or as its back face, switched by showDetail.
 */
package com.velrerel.quizbank.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.velrerel.quizbank.data.WordEntry
import com.velrerel.quizbank.data.WordExample

@Composable
fun WordExamEntryContent(
    entry: WordEntry, audio: WordAudio,
    showDetail: MutableState<Boolean>, allEntries: MutableState<List<WordEntry>>,
    playingIndex: MutableState<Int>, exList: MutableState<List<WordExample>>,
) {
    if (showDetail.value) {
        // The callback passes an example index to playExampleAt along with the shared audio,
        // example-list and playing-index states.
        WordDetailContent(
            entry, allEntries.value, playingIndex.value,
            { playExampleAt(audio, exList, playingIndex, it) },
            exList.value,
        )
    } else BackFace(entry)
}
