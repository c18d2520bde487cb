/*
 * Turns horizontal swipes into the next-word step: drag deltas are summed during a gesture and
 * checked once when the finger lifts.
 */
package com.velrerel.quizbank.ui

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.input.pointer.PointerInputScope
import com.velrerel.quizbank.data.WordProgress

internal class WordStudyDragHandler(
    private val phase: MutableState<StudyPhase>,
    private val queue: SnapshotStateList<WordProgress>,
    private val history: SnapshotStateList<String>,
    private val startTime: Long,
    private val lastCorrect: MutableState<Boolean?>,
    private val finished: MutableState<Boolean>,
    private val elapsed: MutableState<Long>,
    private val serial: MutableState<Int>,
) {
    suspend fun handle(scope: PointerInputScope) {
        // Summed horizontal offset of the current gesture; negative is leftward, so ending at -150
        // passes the -140 check while -100 does not.
        var drag = 0f
        // Only onDragEnd acts, and it resets the sum, so a finished gesture's offset does not
        // carry into the next.
        scope.detectHorizontalDragGestures(
            onDragEnd = {
                // A left swipe past the threshold moves on while feedback is shown
                if (drag < -140f && phase.value == StudyPhase.FEEDBACK) onNext(queue, history, startTime, phase, lastCorrect, finished, elapsed, serial)
                drag = 0f
            },
            onHorizontalDrag = { _, delta -> drag += delta },
        )
    }
}
