/*
 * Turns horizontal swipes into question changes. Drag deltas are summed while the pointer moves.
 * On release, a net swipe beyond 150 pixels moves index one back or one forward through
 * gotoQuestion. quizScreenPointerBlock packages this for pointerInput.
 */
package com.velrerel.quizbank.ui

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

/** 滑动切题处理器 */
internal suspend fun PointerInputScope.handleQuizDrag(
    index: MutableState<Int>,
    units: List<QuizUnit>,
    bankId: String,
    key: String,
) {
    // acc holds the net horizontal distance of the current drag in pixels. It is reset when the
    // drag ends, so separate swipes never add up.
    var acc = 0f
    detectHorizontalDragGestures(
        onDragEnd = {
            when {
                // 左滑（acc<0）= 下一题 → index+1；右滑 = 上一题
                acc > 150f -> gotoQuestion(units, bankId, key, index, index.value - 1)
                // For example, three moves of -60 give -180, which passes -150 and goes to the
                // next question. Moving +100 then -100 nets 0 and changes nothing.
                acc < -150f -> gotoQuestion(units, bankId, key, index, index.value + 1)
            }
            acc = 0f
        },
        onHorizontalDrag = { change, dx ->
            change.consume(); acc += dx
        },
    )
}

/** pointerInput 用的滑动切题块。 */
internal fun quizScreenPointerBlock(index: MutableState<Int>, units: List<QuizUnit>, bankId: String, key: String): suspend PointerInputScope.() -> Unit =
    { handleQuizDrag(index, units, bankId, key) }
