/*
 * Wraps the study screen's shared state in a no-argument callable, so the next-word step can be
 * passed around as a plain () -> Unit that forwards everything to onNext.
 */
package com.velrerel.quizbank.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.velrerel.quizbank.data.WordProgress

/**
 * startTime is fixed at construction, so every call passes the same start; the other values are
 * shared state holders.
 */
internal class WordNextAction(
    private val queue: SnapshotStateList<WordProgress>,
    private val history: SnapshotStateList<String>,
    private val startTime: Long,
    private val phase: MutableState<StudyPhase>,
    private val lastCorrect: MutableState<Boolean?>,
    private val finished: MutableState<Boolean>,
    private val elapsed: MutableState<Long>,
    private val serial: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        onNext(queue, history, startTime, phase, lastCorrect, finished, elapsed, serial)
    }
}
