/*
 * Deletes the remote account on the IO dispatcher, then resets the busy and dialog flags. On
 * success it wipes local login state, toasts and navigates back; otherwise it shows the server's
 * error message.
 */
package com.velrerel.quizbank.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import com.velrerel.quizbank.api.ProfileRepo
import com.velrerel.quizbank.api.RemoteAccountRepo
import com.velrerel.quizbank.api.TokenStore
import com.velrerel.quizbank.data.ToastUtil

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun deleteAccountAction(
    ctx: Context,
    onBack: () -> Unit,
    busy: MutableState<Boolean>,
    showDelete: MutableState<Boolean>,
) {
    val result = withContext(Dispatchers.IO) {
        RemoteAccountRepo.deleteAccount()
    }
    // Both flags are reset before the outcome is checked, so the dialog closes and the UI unlocks
    // on success and failure alike.
    busy.value = false
    showDelete.value = false
    // A 401 means the session is already gone, so the local account is cleared as well.
    if (result.ok || result.code == 401) {
        TokenStore.clear()
        ProfileRepo.clear()
        RemoteAccountRepo.load()
        ToastUtil.show(ctx, "账号已注销，本机离线数据保留", true)
        onBack()
        return
    }
    ToastUtil.show(ctx, result.errorMessage("注销失败，请联网后重试"), true)
}
