/*
 * Renders the account section of a settings column as four rows split by dividers: phone, login
 * password, WeChat and membership. Every row reads the shared profileState. Only the phone row
 * writes state, by setting showPhoneChange. The other rows hand off through callbacks or a toast.
 */
package com.velrerel.quizbank.ui

import android.content.Context

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.velrerel.quizbank.api.Profile
import com.velrerel.quizbank.data.ToastUtil

/**
 * Extension on ColumnScope. The caller owns both MutableState holders, so the rows recompose when
 * they change. A null profile falls back to the unbound or unset texts.
 */
@Composable
fun ColumnScope.AccountColumnContent(
    onOpenSetPassword: (String) -> Unit,
    ctx: Context,
    onOpenVip: () -> Unit,
    profileState: MutableState<Profile?>,
    showPhoneChange: MutableState<Boolean>
) {
    Column {
            // ── ① 绑定手机 ────────────────────────────────────────
            InfoRow(
                "手机号",
                profileState.value?.phone?.takeIf { it.isNotBlank() } ?: "未绑定",
                "更换"
            ) { showPhoneChange.value = true }
            HorizontalDivider()
            // ── ② 登录密码 ────────────────────────────────────────
            run {
                // The "== true" check treats a null profile or a null flag as no password, so the
                // row shows the red unset state.
                val hasPassword = profileState.value?.hasPassword == true
                // The whole row is the tap target. It passes "change" when a password exists and
                // "set" otherwise, so a profile that has not loaded yet opens the set flow.
                Row(
                    Modifier.fillMaxWidth()
                        .clickable { onOpenSetPassword(if (hasPassword) "change" else "set") }
                        .padding(horizontal = 16.dp, vertical = 15.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text("登录密码", style = MaterialTheme.typography.bodyMedium)
                    // The weighted spacer pushes the status and action label to the trailing edge.
                    Spacer(Modifier.weight(1f))
                    if (hasPassword) {
                        Text("已设置", color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodyMedium)
                    } else {
                        // 未设置：红点 + 红字醒目，提醒用户
                        Box(Modifier.size(7.dp)
                            .background(MaterialTheme.colorScheme.error, CircleShape))
                        Spacer(Modifier.width(6.dp))
                        Text("未设置", color = MaterialTheme.colorScheme.error,
                            fontWeight = FontWeight.SemiBold,
                            style = MaterialTheme.typography.bodyMedium)
                    }
                    // The action label follows hasPassword. The leading spaces keep it apart from
                    // the status text.
                    Text("  ${if (hasPassword) "修改" else "设置"} ›",
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.labelMedium)
                }
            }
            // The WeChat row switches its label on wxBound, but a tap only shows the same notice
            // toast in both cases.
            HorizontalDivider()
            // ── ③ 微信 ────────────────────────────────────────────
            InfoRow(
                "微信",
                if (profileState.value?.wxBound == true) "已绑定" else "未绑定",
                if (profileState.value?.wxBound == true) "解绑" else "绑定"
            ) { ToastUtil.show(ctx, "微信登录将在开放平台资质审核通过后开放") }
            // The membership text comes from vipText with the profile, which may be null.
            HorizontalDivider()
            // ── ④ 会员 ────────────────────────────────────────────
            InfoRow("会员", vipText(profileState.value), "查看", onOpenVip)
    }
}
