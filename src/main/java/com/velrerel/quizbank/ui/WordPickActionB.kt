/*
 * Packs the same answer-checking state as an (Int) -> Unit callable, so an option's tap handler
 * only needs the index that was chosen.
 */
package com.velrerel.quizbank.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.velrerel.quizbank.data.SrsScheduler
import com.velrerel.quizbank.data.WordEntry
import com.velrerel.quizbank.data.WordExample
import com.velrerel.quizbank.data.WordProgress
import kotlinx.coroutines.CoroutineScope

/**
 * Holds thirteen references and passes them unchanged to pick; the state holders are shared with
 * whoever built this instance.
 */
internal class WordPickActionB(
    private val options: MutableState<List<String>>,
    private val correctOption: MutableState<String>,
    private val queue: SnapshotStateList<WordProgress>,
    private val scope: CoroutineScope,
    private val audio: WordAudio,
    private val phase: MutableState<StudyPhase>,
    private val entries: MutableState<Map<String, WordEntry>>,
    private val lastCorrect: MutableState<Boolean?>,
    private val correctCount: MutableState<Int>,
    private val wrongCount: MutableState<Map<String, Int>>,
    private val scheduler: SrsScheduler,
    private val exList: MutableState<List<WordExample>>,
    private val playingIndex: MutableState<Int>,
) : (Int) -> Unit {
    /**
     * The tapped option's index is forwarded as pick's final argument.
     */
    override fun invoke(chosenIdx: Int) {
        pick(
            options, correctOption, queue, scope, audio, phase, entries,
            lastCorrect, correctCount, wrongCount, scheduler, exList, playingIndex,
            chosenIdx,
        )
    }
}
