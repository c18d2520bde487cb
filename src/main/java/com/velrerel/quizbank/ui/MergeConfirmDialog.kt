/*
 * Shows a modal dialog that asks the user to confirm merging the current account's study records
 * into an existing account, showing that account's nickname and registration time and choosing the
 * title and prompts by MergeScene. The dialog holds no state of its own: the caller passes the
 * merging flag and handles both callbacks. While merging is true, both buttons are disabled and
 * dismiss requests are ignored, so the caller must clear the flag or remove the dialog once the
 * merge ends, whether it succeeds or fails.
 */
package com.velrerel.quizbank.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.velrerel.quizbank.ui.theme.QuizColors

/**
 * 注册时发现已存在账号的合并确认对话框。
 * [targetNickname] / [targetCreatedAt] 为目标账号信息；[merging] 为 true 时展示进度并禁用按钮。
 */
@Composable
fun MergeConfirmDialog(
    scene: MergeScene,
    targetNickname: String,
    targetCreatedAt: String,
    merging: Boolean,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    // Back presses and outside taps are dropped while merging, so the dialog cannot close
    // mid-operation.
    AlertDialog(
        onDismissRequest = { if (!merging) onDismiss() },
        confirmButton = {
            TextButton(onClick = onConfirm, enabled = !merging) {
                if (merging) {
                    // The 16dp spinner takes the place of the confirm label, so progress shows
                    // inside the disabled button itself.
                    CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
                } else {
                    Text("确认合并", color = QuizColors.wrong)
                }
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !merging) {
                Text("取消")
            }
        },
        title = {
            Text(
                when (scene) {
                    MergeScene.Phone -> "该手机号已注册启航题库"
                    MergeScene.Wechat -> "该微信已绑定其他账号"
                },
                fontWeight = FontWeight.SemiBold,
            )
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // A blank nickname shows a dash instead of an empty value.
                Text(
                    text = "昵称：" + targetNickname.ifBlank { "—" },
                    style = MaterialTheme.typography.bodyMedium,
                )
                // take(10) keeps at most the first ten characters, so a longer ISO-style timestamp
                // keeps only its date part; an empty or whitespace-only value becomes a dash.
                Text(
                    text = "注册于：" + targetCreatedAt.take(10).ifBlank { "—" },
                    style = MaterialTheme.typography.bodyMedium,
                )
                // The wording depends on the scene: the Phone scene refers to the current WeChat
                // account, while the Wechat scene refers to the current account in general.
                Text(
                    text = when (scene) {
                        MergeScene.Phone -> "是否将当前微信账号的学习记录合并到该账号？"
                        MergeScene.Wechat -> "是否将当前账号的学习记录合并到该账号？"
                    },
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.padding(top = 6.dp),
                )
                // The error colour stresses that the merge deletes the current account and cannot
                // be undone.
                Text(
                    text = when (scene) {
                        MergeScene.Phone -> "合并后当前微信账号将注销，此操作不可撤销。"
                        MergeScene.Wechat -> "合并后当前账号将注销，此操作不可撤销。"
                    },
                    style = MaterialTheme.typography.bodySmall,
                    color = QuizColors.wrong,
                )
            }
        },
    )
}
