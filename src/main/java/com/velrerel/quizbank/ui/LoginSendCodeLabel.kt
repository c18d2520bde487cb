/*
 * Picks the send-code button text from a countdown the caller holds and updates.
 */
package com.velrerel.quizbank.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// 发送验证码按钮文案，倒计时期间显示剩余秒数
@Composable
internal fun RowScope.LoginSendCodeLabel(left: MutableState<Int>) {
    // A value above zero shows the seconds left, so 30 gives "30s 后重发"; zero or below shows the
    // request label.
    Text(
        if (left.value > 0) {
            "${left.value}s 后重发"
        } else {
            "获取验证码"
        },
    )
}
