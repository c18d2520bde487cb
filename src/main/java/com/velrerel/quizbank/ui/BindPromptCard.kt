/*
 * Shows a delayed banner inviting a logged-in user to bind a phone number or WeChat, and records
 * the user's uid once the banner is dismissed. Each composition derives a bind target from
 * account, uid and profile state. A LaunchedEffect then waits 1.5 s and reveals the card unless
 * TokenStore.bindPromptUid already equals the uid. hide() clears visibility, notifies the caller
 * and stores the uid. For the phone target, the bind button opens BindPhoneDialog, whose success
 * path also calls hide().
 */
package com.velrerel.quizbank.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.velrerel.quizbank.api.ProfileRepo
import com.velrerel.quizbank.api.RemoteAccountRepo
import com.velrerel.quizbank.api.TokenStore
import kotlinx.coroutines.delay

/**
 * 入口横幅卡片：未绑定手机号的登录用户，进入主界面后稍晚浮现，引导绑定手机号。
 *
 * 触发规则：
 *  - 仅已登录 + TokenStore.uid > 0 + 该 uid 没被记录过（视为同一账号只提示一次）
 *  - 手机号已绑定时不显示；WX_SDK_READY 为 false 时不出「绑定微信」入口
 *  - 卡片有 2 个动作：绑定 / 稍后
 */
@Composable
fun BindPromptCard(
    modifier: Modifier = Modifier,
    onVisibilityChange: (Boolean) -> Unit = {},
) {
    val account = RemoteAccountRepo.currentAccount
    val uid = TokenStore.uid
    val profile = ProfileRepo.current

    var visible by remember { mutableStateOf(false) }
    var showBindDialog by remember { mutableStateOf(false) }

    // 计算绑定目标（手机 / 微信）；null = 不显示。
    val target = when {
        // A logged-out account, or a uid of 0 or below, yields null, so the effect returns early
        // and nothing renders.
        !account.loggedIn || uid <= 0L -> null
        (profile?.phone.isNullOrBlank() && TokenStore.phone.isBlank()) -> BindTarget.Phone
        // This is true only for a non-null profile with wxBound explicitly false, and only after
        // the phone check has failed. With WX_SDK_READY false, this branch still yields null.
        profile?.wxBound == false ->
            // 微信 SDK 未接入时不显示入口。
            if (WX_SDK_READY) BindTarget.Wechat else null
        else -> null
    }

    // A change in any key cancels a pending delay and restarts it. A uid switch therefore
    // re-checks the stored uid before showing.
    LaunchedEffect(uid, account.loggedIn, target) {
        if (target == null) return@LaunchedEffect
        // Only one uid is stored, so a different account's uid passes this check and can be
        // prompted again.
        if (TokenStore.bindPromptUid == uid) return@LaunchedEffect  // 已提示过
        delay(1500)  // 稍晚再浮现
        visible = true
        onVisibilityChange(true)
    }

    fun hide() {
        visible = false
        onVisibilityChange(false)
        // The guard keeps 0 or negative uids from being written as the suppressed uid.
        if (uid > 0L) TokenStore.bindPromptUid = uid
    }

    // The target check hides the card if the target turns null later, because visible itself is
    // not reset here.
    if (visible && target != null) {
        Card(
            modifier = modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp),
            shape = RoundedCornerShape(12.dp),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
            elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
        ) {
            Column(
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 14.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                val title = if (target == BindTarget.Phone) "绑定手机号，账号更安全"
                           else "绑定微信，登录更省事"
                Text(title, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
                val subtitle = if (target == BindTarget.Phone) "换手机、忘记密码都能找回"
                           else "下次可免验证码一键登录"
                Text(
                    subtitle,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Row(
                    Modifier.fillMaxWidth().padding(top = 4.dp),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    TextButton(onClick = { hide() }) { Text("稍后") }
                    TextButton(onClick = {
                        when (target) {
                            // The card stays up behind the dialog. Dismissing the dialog without
                            // binding leaves the card visible and the uid unrecorded.
                            BindTarget.Phone -> showBindDialog = true
                            BindTarget.Wechat -> hide()  // 微信 SDK 接入前，先隐藏
                        }
                    }) { Text("绑定") }
                }
            }
        }
    }

    // The dialog is drawn outside the card's condition. onBound ignores its argument and closes
    // the dialog before hide() records the uid.
    if (showBindDialog) {
        BindPhoneDialog(
            onDismiss = { showBindDialog = false },
            onBound = { _ -> showBindDialog = false; hide() },
        )
    }
}

/**
 * 微信登录 SDK 接入开关。`false` 时 BindPromptCard 不出「绑定微信」入口。
 */
private const val WX_SDK_READY = false
