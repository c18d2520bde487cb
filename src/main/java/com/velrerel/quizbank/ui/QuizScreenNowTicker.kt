/*
 * Updates now once per second while a mock exam runs.
 */
package com.velrerel.quizbank.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/** 模考计时驱动协程（每秒刷新当前时间）。 */
internal suspend fun quizScreenNowTicker(mock: Boolean, showResult: MutableState<Boolean>, reviewing: MutableState<Boolean>, now: MutableState<Long>) {
    // Evaluated once, so the loop never rechecks and stops only on cancellation.
    val active = mock && !showResult.value && !reviewing.value
    while (active) { now.value = System.currentTimeMillis(); delay(1000) }
}
