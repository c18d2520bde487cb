/*
 * Renders a logout row that, when tapped while not busy, sets busy and launches performLogout in
 * the given scope. performLogout clears the token and profile stores, reloads RemoteAccountRepo,
 * shows a toast, resets busy and finally calls onBack.
 */
package com.velrerel.quizbank.ui

import android.content.Context

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.velrerel.quizbank.api.ProfileRepo
import com.velrerel.quizbank.api.RemoteAccountRepo
import com.velrerel.quizbank.api.TokenStore
import com.velrerel.quizbank.data.ToastUtil

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Follows the same local clearing sequence as a successful account deletion, but here busy is
 * reset inside the function rather than by the caller.
 */
private fun performLogout(ctx: Context, onBack: () -> Unit, busy: MutableState<Boolean>) {
    TokenStore.clear()
    ProfileRepo.clear()
    RemoteAccountRepo.load()
    ToastUtil.show(ctx, "已退出登录", true)
    busy.value = false
    onBack()
}

@Composable
internal fun ColumnScope.LogoutRowContent(
    coroutineScope: CoroutineScope,
    ctx: Context,
    onBack: () -> Unit,
    busy: MutableState<Boolean>,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable {
                // Ignore taps while a request is still running.
                if (!busy.value) {
                    // busy is set synchronously before launching, so a second tap arriving before
                    // the coroutine starts is already rejected.
                    busy.value = true
                    coroutineScope.launch {
                        performLogout(ctx, onBack, busy)
                    }
                }
            }
            .padding(horizontal = 16.dp, vertical = 15.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = "退出登录",
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
