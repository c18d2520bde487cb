/*
 * Uploads avatar bytes through ProfileRepo and clears the uploading flag on either outcome. On
 * success it refreshes profile state from ProfileRepo.current, syncs the returned avatar URL
 * remotely, then toasts.
 */
package com.velrerel.quizbank.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.velrerel.quizbank.api.Profile
import com.velrerel.quizbank.api.ProfileRepo
import com.velrerel.quizbank.api.RemoteAccountRepo
import com.velrerel.quizbank.data.ToastUtil

private suspend fun uploadProfileAvatar(
    bytes: ByteArray,
    uploading: MutableState<Boolean>,
    ctx: Context,
    profile: MutableState<Profile?>,
) {
    ProfileRepo.uploadAvatar(bytes)
        .onSuccess {
            uploading.value = false
            profile.value = ProfileRepo.current
            RemoteAccountRepo.syncSnapshot(avatarUrl = it)
            ToastUtil.show(ctx, "头像已更新")
        }
        .onFailure {
            uploading.value = false
            // Falls back to a fixed message when the error has none.
            ToastUtil.show(ctx, it.message ?: "头像上传失败")
        }
}
