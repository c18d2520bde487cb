/*
 * A screen where the user sets, changes or resets a digits-only login password, with the mode
 * string deciding which fields show and which remote call runs. Form state lives in remembered
 * Compose state; valid() checks it before submit(), which calls the repo and clears the busy flag
 * before acting on the result. In reset mode, sendCode() requests an SMS code and starts a
 * 60-second resend countdown that a LaunchedEffect keyed on left runs down. setPwdScreen adapts a
 * navigation entry to this screen.
 */
package com.velrerel.quizbank.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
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
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.velrerel.quizbank.api.RemoteAccountRepo
import com.velrerel.quizbank.api.TokenStore
import com.velrerel.quizbank.data.ToastUtil
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** 数字密码设置/修改/重置页 */
@Composable
fun SetPasswordScreen(mode: String, onBack: () -> Unit, onDone: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // "reset" means SMS verification and "change" means asking for the old password. The two flags
    // can't both be true, and any other mode, "set" included, leaves both false.
    val useSms = mode == "reset"
    val showOld = mode == "change"
    val title = when (mode) { "reset" -> "重置登录密码"; "change" -> "修改登录密码"; else -> "设置登录密码" }
    var oldPwd by remember { mutableStateOf("") }
    var newPwd by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }
    // The phone is seeded once from TokenStore and then stays local to this screen, so later
    // changes to the store don't reach the field.
    var phone by remember { mutableStateOf(TokenStore.phone) }
    var code by remember { mutableStateOf("") }
    // This counts the seconds until another code may be sent; 0 means sending is allowed.
    var left by remember { mutableStateOf(0) }
    var sending by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    // Each decrement changes the key, so the effect restarts and waits again. Setting left = 60
    // gives about 60 one-second ticks down to 0, and then the effect stops.
    LaunchedEffect(left) { if (left > 0) { delay(1000); left -= 1 } }

    // Only the first failing rule is shown as a toast, in this order: new password format,
    // confirmation match, old password, then phone and code in reset mode.
    fun valid(): Boolean {
        if (!Regex("^\\d{6,20}$").matches(newPwd)) { ToastUtil.show(context, "密码需为 6~20 位数字"); return false }
        if (newPwd != confirm) { ToastUtil.show(context, "两次输入的密码不一致"); return false }
        // The old password only has to be 6 to 20 digits here. Whether it is correct is left to
        // changePassword.
        if (showOld && !Regex("^\\d{6,20}$").matches(oldPwd)) { ToastUtil.show(context, "请输入原密码"); return false }
        if (useSms) {
            // A leading 1 plus 10 more digits makes 11 in total, so "13800000000" passes and
            // "2380000000" fails.
            if (!Regex("^1\\d{10}$").matches(phone.trim())) { ToastUtil.show(context, "请输入 11 位手机号"); return false }
            if (code.isBlank()) { ToastUtil.show(context, "请输入验证码"); return false }
        }
        return true
    }

    fun submit() {
        // This guard and the button's enabled = !busy together stop a second request while one is
        // in flight.
        if (busy || !valid()) return
        busy = true
        scope.launch {
            // The branch order matches the mode flags: reset goes to resetPassword, change to
            // changePassword, and every other mode to setPassword.
            val res = when {
                useSms -> RemoteAccountRepo.resetPassword(phone.trim(), code.trim(), newPwd)
                showOld -> RemoteAccountRepo.changePassword(oldPwd, newPwd)
                else -> RemoteAccountRepo.setPassword(newPwd)
            }
            // busy is cleared before the result is checked, so the button works again after both
            // success and failure. On failure the repo's message is shown, with the fallback text
            // passed to errorMessage.
            busy = false
            if (res.ok) { ToastUtil.show(context, "密码已保存"); onDone() }
            else ToastUtil.show(context, res.errorMessage("保存失败，请稍后再试"))
        }
    }

    fun sendCode() {
        val p = phone.trim()
        if (!Regex("^1\\d{10}$").matches(p)) { ToastUtil.show(context, "请输入 11 位手机号"); return }
        // The phone is checked before the cooldown, so an invalid number gets its toast even
        // during a countdown.
        if (left > 0 || sending) return
        sending = true
        scope.launch {
            // After success, left = 60 starts the countdown. A 429 response also starts it, which
            // stops retries while sending is throttled.
            val res = RemoteAccountRepo.sendSms(p)
            sending = false
            if (res.ok) { left = 60; ToastUtil.show(context, "验证码已发送") }
            else { if (res.code == 429) left = 60; ToastUtil.show(context, res.errorMessage("发送失败，请稍后再试")) }
        }
    }

    Scaffold(
        topBar = { QuizTopBar(title, "6~20 位数字，设好后无网络也能登录", onBack) },
        containerColor = MaterialTheme.colorScheme.background
    ) { pad ->
        Column(
            Modifier.fillMaxSize().padding(pad).padding(horizontal = 20.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            if (useSms) {
                // Each field filter rejects the whole edit if it would pass the length cap or
                // contain a non-digit. Pasting "138 0000" is refused entirely and the field keeps
                // its previous value.
                OutlinedTextField(phone, { if (it.length <= 11 && it.all(Char::isDigit)) phone = it },
                    Modifier.fillMaxWidth(), singleLine = true, shape = RoundedCornerShape(12.dp),
                    label = { Text("手机号") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone))
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    // Input is capped at 6 digits, but valid() only checks that the code is not
                    // blank, so shorter codes are still sent.
                    OutlinedTextField(code, { if (it.length <= 6 && it.all(Char::isDigit)) code = it },
                        Modifier.weight(1f), singleLine = true, shape = RoundedCornerShape(12.dp),
                        label = { Text("验证码") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword))
                    // While a send is pending or the countdown runs, the button is disabled and
                    // shows the seconds left, for example "45s 后重发".
                    Button(onClick = ::sendCode, enabled = !sending && left == 0,
                        shape = RoundedCornerShape(12.dp), modifier = Modifier.height(56.dp)) {
                        Text(if (left > 0) "${left}s 后重发" else "获取验证码")
                    }
                }
            }
            if (showOld) {
                OutlinedTextField(oldPwd, { if (it.length <= 20 && it.all(Char::isDigit)) oldPwd = it },
                    Modifier.fillMaxWidth(), singleLine = true, shape = RoundedCornerShape(12.dp),
                    label = { Text("原密码") }, visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword))
            }
            OutlinedTextField(newPwd, { if (it.length <= 20 && it.all(Char::isDigit)) newPwd = it },
                Modifier.fillMaxWidth(), singleLine = true, shape = RoundedCornerShape(12.dp),
                label = { Text("新密码（6~20 位数字）") }, placeholder = { Text("6~20 位数字") },
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword))
            OutlinedTextField(confirm, { if (it.length <= 20 && it.all(Char::isDigit)) confirm = it },
                Modifier.fillMaxWidth(), singleLine = true, shape = RoundedCornerShape(12.dp),
                label = { Text("再次输入密码") }, visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword))
            Text("提示：纯数字密码请避免 123456、生日、手机号连号这类容易被猜到的组合。",
                color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
            // While busy, the label turns into a small spinner plus "保存中…", and the button stays
            // disabled until the request finishes.
            Button(onClick = ::submit, enabled = !busy,
                modifier = Modifier.fillMaxWidth().height(50.dp), shape = RoundedCornerShape(12.dp)) {
                if (busy) {
                    CircularProgressIndicator(Modifier.size(18.dp), color = MaterialTheme.colorScheme.onPrimary, strokeWidth = 2.dp)
                    Spacer(Modifier.width(8.dp)); Text("保存中…")
                } else Text("保存")
            }
            Spacer(Modifier.height(4.dp))
            TextButton(onClick = onBack) { Text("取消") }
        }
    }
}

/**
 * This reads the "mode" argument from the back stack entry, defaulting to "set" when it is
 * missing, and passes the same leave action as both onBack and onDone, so cancelling and saving
 * leave the screen the same way.
 */
@Composable
internal fun setPwdScreen(nav: NavHostController, backStackEntry: NavBackStackEntry) {
    val ctx = LocalContext.current
    val leave = { leaveLogin(nav, ctx) }
    SetPasswordScreen(backStackEntry.arguments?.getString("mode") ?: "set", leave, leave)
}
