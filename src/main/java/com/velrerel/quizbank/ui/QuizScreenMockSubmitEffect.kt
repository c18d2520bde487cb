/*
 * Auto-submits an expired mock exam by passing the shared quiz state to submitMock. Because
 * remainingMs is fixed when the instance is built, an instance only sees the time it was given.
 */
package com.velrerel.quizbank.ui

import androidx.compose.runtime.MutableState

internal class QuizScreenMockSubmitEffect(
    private val mock: Boolean,
    private val remainingMs: Long,
    private val showResult: MutableState<Boolean>,
    private val reviewing: MutableState<Boolean>,
    private val units: List<QuizUnit>,
    private val mockResult: MutableState<Map<String, Boolean>>,
    private val bankId: String,
    private val courseName: String,
    private val src: String,
    private val srcId: String,
    private val startTs: MutableState<Long>,
    private val mockChosen: MutableState<Map<String, String>>,
    private val itemId: String,
    private val title: MutableState<String>,
) {
    // Submits the mock exam automatically once the remaining time has run out.
    fun execute() {
        // The early return skips the call outside mock mode, after results show, during review,
        // and while time remains. For example, 1 ms returns early, but 0 or a negative value
        // submits.
        if (!mock || showResult.value || reviewing.value || remainingMs > 0L) return
        submitMock(
            units, mockResult, bankId, courseName, src, srcId,
            startTs, showResult, reviewing, mockChosen, itemId, title,
        )
    }
}
