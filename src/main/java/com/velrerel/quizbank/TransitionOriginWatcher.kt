/*
 * Runs until the surrounding pointerInput coroutine is cancelled, and each press overwrites the
 * shared TransitionOrigin.offset, so the latest press wins.
 */
package com.velrerel.quizbank

import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerInputScope
import com.velrerel.quizbank.ui.motion.TransitionOrigin

/**
 * 监听按下事件，并将第一个触点的位置写入 [TransitionOrigin]。
 * 在 Initial 阶段读取事件，不消费，子组件照常收到点击。
 */
suspend fun PointerInputScope.watchTransitionOrigin() {
    awaitPointerEventScope {
        while (true) {
            val event = awaitPointerEvent(PointerEventPass.Initial)
            if (event.type == PointerEventType.Press) {
                // With multi-touch, only the first change is kept, and an empty list leaves the
                // offset as it was.
                event.changes.firstOrNull()?.let {
                    TransitionOrigin.offset = it.position
                }
            }
        }
    }
}
