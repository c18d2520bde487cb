/*
 * Clears the celebrate flag after 700 ms, which is longer than the 520 ms advance delay.
 */
package com.velrerel.quizbank.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/** 庆祝效果显示一段时间后关闭。 */
internal suspend fun celebrateAfterDelay(celebrate: MutableState<Boolean>) {
    delay(700)
    celebrate.value = false
}
