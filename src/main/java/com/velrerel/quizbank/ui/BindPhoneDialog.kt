/*
 * Shows a dialog for binding a phone number to the current account: it checks the input, requests
 * an SMS code, then submits the bind with the entered code. Remembered state is shared by the two
 * local functions and the UI. sending blocks repeat SMS requests, binding blocks repeat binds and
 * disables the inputs and dismiss, and left drives the resend countdown. If the server answers
 * NeedMerge, the result is stored and a merge confirmation dialog appears, whose confirm calls
 * doBind again with merge = true.
 */
package com.velrerel.quizbank.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.velrerel.quizbank.api.BindResult
import com.velrerel.quizbank.api.RemoteAccountRepo
import com.velrerel.quizbank.data.ToastUtil
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 绑定手机号的弹窗。
 *
 * - 发送验证码：[RemoteAccountRepo.sendSms]，60 秒倒计时防连点；
 * - 确认绑定：需要合并时切到二次确认合并视图。
 *
 * @param onBound 完成时回调，参数 = 本次是否执行了合并。
 */
@Composable
fun BindPhoneDialog(
    onDismiss: () -> Unit,
    onBound: (merged: Boolean) -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var phone by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    // Seconds until a code may be requested again; 0 means the resend button is allowed, and it is
    // set to 60 after a successful send or a 429 reply.
    var left by remember { mutableStateOf(0) }      // 60 秒倒计时
    var sending by remember { mutableStateOf(false) }
    var binding by remember { mutableStateOf(false) }
    // Non-null while the merge confirmation dialog is showing; it holds the other account's
    // nickname and creation time for that dialog.
    var needMerge by remember { mutableStateOf<BindResult.NeedMerge?>(null) }

    // 倒计时走到 0 自动停
    LaunchedEffect(left) {
        // The effect is keyed on left, so each decrement restarts it and produces one tick per
        // second. For example, 60 becomes 59 after one second, and so on down to 0, where the body
        // does nothing and the countdown stops.
        if (left > 0) {
            delay(1000)
            left -= 1
        }
    }

    fun sendCode() {
        val p = phone.trim()
        // Accepts exactly 11 digits starting with 1, so 13800000000 passes while 23800000000 or a
        // 10-digit entry is rejected with a toast.
        if (!Regex("^1\\d{10}$").matches(p)) {
            ToastUtil.show(context, "请输入 11 位手机号")
            return
        }
        // The button is already disabled in these states, but this check still drops a call made
        // while a request is in flight or the cooldown is running.
        if (left > 0 || sending) return
        sending = true
        scope.launch {
            val resp = RemoteAccountRepo.sendSms(p)
            // Cleared before branching, so after a failure other than 429 the button becomes
            // usable again straight away.
            sending = false
            if (resp.ok) {
                left = 60
                ToastUtil.show(context, "验证码已发送")
            } else {
                // 429 时同样进入 60 秒冷却
                if (resp.code == 429) left = 60
                ToastUtil.show(context, resp.errorMessage("发送失败，请稍后再试"))
            }
        }
    }

    fun doBind(merge: Boolean) {
        val p = phone.trim()
        val c = code.trim()
        if (!Regex("^1\\d{10}$").matches(p)) {
            ToastUtil.show(context, "请输入 11 位手机号")
            return
        }
        // The field accepts at most 6 digits, so a code reaches the server only when it has 4 to 6
        // digits.
        if (c.length < 4) {
            ToastUtil.show(context, "请输入验证码")
            return
        }
        // Both the main confirm button and the merge confirmation call this function, so this flag
        // keeps the two from sending overlapping bind requests.
        if (binding) return
        binding = true
        scope.launch {
            val result = RemoteAccountRepo.bindPhone(p, c, merge)
            binding = false
            when (result) {
                is BindResult.Ok -> {
                    // Clearing this after a merged bind closes the merge confirmation dialog as
                    // well.
                    needMerge = null
                    ToastUtil.show(
                        context,
                        if (result.merged) "账号已合并，学习记录已并入该手机号账号" else "手机号绑定成功"
                    )
                    // The merged flag from the server is passed on, so the caller can tell a plain
                    // bind from an account merge.
                    onBound(result.merged)
                }
                // 需要合并：切到二次确认
                is BindResult.NeedMerge -> needMerge = result
                is BindResult.Fail -> ToastUtil.show(context, result.message)
            }
        }
    }

    // Outside taps and the back action are ignored while binding, so the dialog stays open until
    // the bind request returns.
    AlertDialog(
        onDismissRequest = { if (!binding) onDismiss() },
        confirmButton = {
            TextButton(
                onClick = { doBind(merge = false) },
                enabled = !binding
            ) {
                // A small spinner replaces the label while the bind is in progress; the button
                // itself is disabled during that time.
                if (binding) {
                    CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
                } else {
                    Text("确认绑定")
                }
            }
        },
        dismissButton = { TextButton(onClick = onDismiss, enabled = !binding) { Text("取消") } },
        title = { Text("绑定手机号") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(
                    "绑定后可用手机号登录，换手机、忘记密码都能找回。",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
                OutlinedTextField(
                    value = phone,
                    onValueChange = { if (it.length <= 11 && it.all(Char::isDigit)) phone = it },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !binding,
                    label = { Text("手机号") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                    singleLine = true,
                    shape = RoundedCornerShape(12.dp)
                )
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    OutlinedTextField(
                        value = code,
                        onValueChange = { if (it.length <= 6 && it.all(Char::isDigit)) code = it },
                        modifier = Modifier.weight(1f),
                        enabled = !binding,
                        label = { Text("验证码") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                        singleLine = true,
                        shape = RoundedCornerShape(12.dp)
                    )
                    // Enabled only when no send is in flight, the countdown has reached 0, and no
                    // bind is running.
                    Button(
                        onClick = { sendCode() },
                        modifier = Modifier.height(56.dp),
                        enabled = !sending && left == 0 && !binding,
                        shape = RoundedCornerShape(12.dp)
                    ) {
                        // While the cooldown runs, the label shows the remaining seconds, and it
                        // updates each time the effect above decrements left.
                        Text(if (left > 0) "${left}s 后重发" else "获取验证码")
                    }
                }
            }
        }
    )

    // 需要合并时弹二次确认
    needMerge?.let { pending ->
        MergeConfirmDialog(
            scene = MergeScene.Phone,
            targetNickname = pending.targetNickname,
            targetCreatedAt = pending.targetCreatedAt,
            merging = binding,
            onDismiss = { needMerge = null },
            onConfirm = { doBind(merge = true) }
        )
    }
}
