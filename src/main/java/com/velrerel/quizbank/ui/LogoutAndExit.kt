/*
 * Signs out through RemoteAccountRepo on the IO dispatcher. Then, in order, it clears busy, shows
 * a toast and calls onBack.
 */
package com.velrerel.quizbank.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import com.velrerel.quizbank.api.RemoteAccountRepo
import com.velrerel.quizbank.data.ToastUtil

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun logoutAndExit(
    ctx: Context,
    onBack: () -> Unit,
    busy: MutableState<Boolean>
) {
    withContext(Dispatchers.IO) { RemoteAccountRepo.logout() }
    busy.value = false
    ToastUtil.show(ctx, "已退出登录（本机刷题数据保留）")
    onBack()
}
