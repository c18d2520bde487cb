/*
 * Waits 520 ms, then clears both flags and advances the shared index through gotoQuestion.
 */
package com.velrerel.quizbank.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/** 短暂停留后结束庆祝、解除选择锁定，并在不是最后一题时跳到下一题。 */
internal suspend fun advanceAfterDelay(
    units: List<QuizUnit>, celebrate: MutableState<Boolean>,
    pickLocked: MutableState<Boolean>, index: MutableState<Int>,
    bankId: String, key: String,
) {
    delay(520)
    celebrate.value = false
    pickLocked.value = false
    // With 5 units, index 4 is the last one, so nothing advances.
    if (index.value < units.size - 1) gotoQuestion(units, bankId, key, index, index.value + 1)
}
