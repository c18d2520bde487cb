/*
 * Submits a phone-number rebind using the trimmed code from the entry field and reports the
 * outcome with a toast. Every result branch clears busy, and only the Ok branch calls onBound.
 */
package com.velrerel.quizbank.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.velrerel.quizbank.api.BindResult
import com.velrerel.quizbank.api.RemoteAccountRepo
import com.velrerel.quizbank.data.ToastUtil

suspend fun phoneBindSuspend(
    phone: String, ctx: Context, onBound: () -> Unit,
    code: MutableState<String>, busy: MutableState<Boolean>,
) {
    // Trimming keeps spaces typed or pasted around the code out of the request.
    when (val r = RemoteAccountRepo.bindPhone(phone, code.value.trim())) {
        is BindResult.Ok -> {
            busy.value = false
            ToastUtil.show(ctx, "手机号已更换")
            // busy is cleared before onBound runs, so the button is re-enabled before the caller
            // reacts.
            onBound()
        }
        is BindResult.NeedMerge -> {
            busy.value = false
            ToastUtil.show(ctx, "该手机号已注册：${r.targetNickname}，请用该号码登录后再合并账号", true)
        }
        is BindResult.Fail -> { busy.value = false; ToastUtil.show(ctx, r.message) }
    }
}
