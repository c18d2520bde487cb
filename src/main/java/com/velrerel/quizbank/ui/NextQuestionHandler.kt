/*
 * Packages the quiz's shared Compose state into a no-argument callback that forwards each call to
 * onNext with the same state holders.
 */
package com.velrerel.quizbank.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.velrerel.quizbank.data.WordProgress

/**
 * startTime is a plain Long, fixed at construction; the other fields are shared holders.
 */
private class NextQuestionHandler(
    private val queue: SnapshotStateList<WordProgress>,
    private val history: SnapshotStateList<String>,
    private val startTime: Long,
    private val phase: MutableState<RevPhase>,
    private val lastCorrect: MutableState<Boolean>,
    private val finished: MutableState<Boolean>,
    private val elapsed: MutableState<Long>,
    private val serial: MutableState<Int>,
) : () -> Unit {
    override fun invoke() = onNext(queue, history, startTime, phase, lastCorrect, finished, elapsed, serial)
}
