/*
 * Waits 160 ms before asking the requester to scroll its area into view, and swallows any failure.
 */
package com.velrerel.quizbank.ui

import androidx.compose.foundation.relocation.BringIntoViewRequester
import kotlinx.coroutines.delay

/** 稍作延迟后把目标区域滚入视野，出错时忽略。 */
internal suspend fun bringIntoViewAfterDelay(resolveRequester: BringIntoViewRequester) {
    delay(160); runCatching { resolveRequester.bringIntoView() }
}
