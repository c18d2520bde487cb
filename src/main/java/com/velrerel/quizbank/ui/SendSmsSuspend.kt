/*
 * Requests an SMS code for phone, then clears sending and restarts the 60-second countdown in left
 * that ResendButtonText displays.
 */
package com.velrerel.quizbank.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.velrerel.quizbank.api.RemoteAccountRepo
import com.velrerel.quizbank.data.ToastUtil

suspend fun sendSmsSuspend(
    phone: String, ctx: Context, sending: MutableState<Boolean>, left: MutableState<Int>,
) {
    val resp = RemoteAccountRepo.sendSms(phone)
    // Cleared before the branch, so both success and failure re-enable sending.
    sending.value = false
    if (resp.ok) {
        left.value = 60
        ToastUtil.show(ctx, "验证码已发送")
    } else {
        // 429：发送过于频繁，同样重新开始 60 秒倒计时
        if (resp.code == 429) left.value = 60
        ToastUtil.show(ctx, resp.errorMessage("发送失败"))
    }
}
