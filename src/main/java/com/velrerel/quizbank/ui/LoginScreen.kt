/*
 * Renders the phone login page, where a user signs in with an SMS code or a numeric password, and
 * then claims the local practice progress for that account. All input state lives in remembered
 * Compose state inside LoginScreen, and its local functions sendCode and login check that state
 * before launching network calls in the composition scope. After a successful login, afterLogin
 * starts claimLocalData on a separate IO scope, so the upload and pull continue after the page
 * leaves composition. It then either opens the set-password dialog or calls onLoggedIn. leaveLogin
 * and loginScreen connect the page to the navigation graph.
 */
package com.velrerel.quizbank.ui

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.TabRow
import androidx.compose.material3.Tab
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.velrerel.quizbank.api.CloudSyncService
import com.velrerel.quizbank.api.RemoteAccountRepo
import com.velrerel.quizbank.api.Syncs
import com.velrerel.quizbank.api.TokenStore
import com.velrerel.quizbank.data.PrivacyPrefs
import com.velrerel.quizbank.data.ToastUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

// 认领本地数据的任务不随页面退出而取消
private val claimScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
/**
 * Lets background sync work post its result tips back to the main thread, where UI-facing
 * callbacks are expected to run.
 */
private val mainHandler = Handler(Looper.getMainLooper())

/**
 * 登录页。
 * - 不登录也能刷题（离线），登录后记录上云。
 * - 支持验证码登录与 6~20 位数字密码登录。
 */
@Composable
fun LoginScreen(
    onBack: () -> Unit,
    onOpenAgreement: (() -> Unit)? = null,
    onOpenPrivacy: (() -> Unit)? = null,
    onEnsureNetwork: () -> Unit = {},
    onLoggedIn: () -> Unit = onBack,
    onBrowseOnly: () -> Unit = onBack,
    /** 首次登录后进入"设置密码"页（可选） */
    onSetPassword: () -> Unit = {},
    /** 点"忘记密码"（可选，未配置则提示改走验证码） */
    onForgotPassword: (() -> Unit)? = null
) {
    // Typed input, the active tab, the countdown and the in-flight flags are remembered per
    // composition, so they reset when the page is rebuilt from scratch; agreement starts from the
    // persisted preference.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var tab by remember { mutableStateOf(LoginTab.CODE) }
    var phone by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    var pwd by remember { mutableStateOf("") }
    var agreed by remember { mutableStateOf(PrivacyPrefs.agreed) }
    var left by remember { mutableStateOf(0) }
    var sending by remember { mutableStateOf(false) }
    var logging by remember { mutableStateOf(false) }
    var tip by remember { mutableStateOf("") }
    var showPwdGuide by remember { mutableStateOf(false) }
    // The pattern accepts exactly eleven digits starting with 1, for example 13800000000; ten
    // digits or a leading 2 fails.
    val phoneOk = remember { Regex("^1\\d{10}$") }

    // 倒计时：每次 left 变化后重新启动，一秒减一
    LaunchedEffect(left) {
        // Each decrement changes the key and relaunches this effect, so setting left to 60 gives
        // sixty one-second ticks and stops at 0.
        if (left > 0) {
            delay(1000)
            left -= 1
        }
    }

    // Agreement is persisted only here, when a send or login actually proceeds; merely ticking the
    // checkbox changes local state and nothing else.
    fun markAgreed() {
        if (!agreed) return
        if (!PrivacyPrefs.agreed) PrivacyPrefs.agreed = true
        onEnsureNetwork()
    }

    // The checks run in order: phone format, agreement, cooldown, then an in-flight request. Only
    // the first failing check is reported.
    fun sendCode() {
        val p = phone.trim()
        if (!phoneOk.matches(p)) {
            ToastUtil.show(context, "请输入 11 位手机号"); return
        }
        if (!agreed) {
            ToastUtil.show(context, "请先阅读并勾选同意《用户协议》与《隐私政策》"); return
        }
        if (left > 0) {
            ToastUtil.show(context, "请 $left 秒后再试"); return
        }
        if (sending) return
        // The flag is set before launching so that a second tap during the request returns early
        // instead of sending another SMS.
        sending = true
        markAgreed()
        scope.launch {
            val r = RemoteAccountRepo.sendSms(p)
            // The flag is cleared on both outcomes, so the button comes back after a failure
            // without a cooldown unless the server answered 429.
            sending = false
            if (r.ok) {
                left = 60
                // A body that is missing or not JSON gives an empty string here, which falls
                // through to the normal sent message.
                val debugCode = runCatching {
                    JSONObject(r.body ?: "").optString("debug_code")
                }.getOrNull().orEmpty()
                if (debugCode.isNotBlank()) {
                    code = debugCode
                    tip = "已自动填入调试验证码（DEBUG）"
                } else {
                    val raw = runCatching {
                        JSONObject(r.body ?: "")
                    }.getOrNull()
                    // With a non-JSON body, raw is null and the default 300 seconds applies,
                    // giving 5 minutes. Integer division rounds down, so 90 gives 1 minute, and
                    // anything under 60 is shown as 1 minute.
                    val expire = raw?.optInt("expire_in", 300) ?: 300
                    val mins = if (expire >= 60) expire / 60 else 1
                    tip = "验证码已发送，${mins} 分钟内有效"
                }
                ToastUtil.show(context, "验证码已发送")
            } else {
                // A rate-limit reply still starts the 60-second cooldown so the user cannot retry
                // at once; other failures leave the button enabled.
                if (r.code == 429) left = 60
                tip = ""
                ToastUtil.show(context, r.errorMessage("发送失败，请稍后再试"))
            }
        }
    }

    /** 登录成功后的统一收尾：认领本地进度 →（建议设密码则）出引导，否则直接进入 */
    fun afterLogin(uid: Long, suggest: Boolean) {
        // The claim runs independently of the UI outcome. Its progress is reported later through
        // postSyncTip, not through this page.
        claimLocalData(uid)
        // The dialog is offered at most once per install, because every exit from it sets
        // pwdPromptShown.
        if (suggest && !PrivacyPrefs.pwdPromptShown) {
            showPwdGuide = true
        } else {
            onLoggedIn()
        }
    }

    // Unlike sendCode, agreement is checked before the phone format here, so an unticked box is
    // reported first.
    fun login() {
        val p = phone.trim()
        if (!agreed) {
            ToastUtil.show(context, "请先阅读并同意《用户协议》与《隐私政策》"); return
        }
        if (!phoneOk.matches(p)) {
            ToastUtil.show(context, "请输入 11 位手机号"); return
        }
        if (tab == LoginTab.CODE && code.isBlank()) {
            ToastUtil.show(context, "请输入验证码"); return
        }
        // The field already limits input to 20 digits, so this check mainly rejects passwords
        // shorter than 6 digits.
        if (tab == LoginTab.PWD && !Regex("^\\d{6,20}$").matches(pwd)) {
            ToastUtil.show(context, "密码为 6~20 位数字"); return
        }
        if (logging) return
        logging = true
        markAgreed()
        scope.launch {
            // The mode is captured inside the coroutine as it starts, so failure wording and the
            // password suggestion follow the tab that was active at launch.
            val byPwd = tab == LoginTab.PWD
            val res = if (byPwd) {
                RemoteAccountRepo.loginWithPassword(p, pwd)
            } else {
                RemoteAccountRepo.loginWithCode(p, code.trim())
            }
            logging = false
            val acc = res.getOrNull()
            if (acc == null) {
                // A server or exception message takes priority; the fixed fallback wording differs
                // by login mode.
                val msg = res.exceptionOrNull()?.message
                    ?: if (byPwd) "手机号或密码错误" else "登录失败，请稍后再试"
                ToastUtil.show(context, msg)
                return@launch
            }
            ToastUtil.show(context, "登录成功")
            // A uid that is not numeric becomes 0, which makes claimLocalData skip the claim
            // entirely while login still completes.
            val uid = acc.uid.toLongOrNull() ?: 0L
            // A password login never suggests setting a password, since the account evidently has
            // one already.
            afterLogin(uid, if (byPwd) false else RemoteAccountRepo.suggestSetPassword)
        }
    }

    Scaffold(
        topBar = {
            QuizTopBar("登录", "登录后刷题记录自动上云", onBack)
        },
        containerColor = MaterialTheme.colorScheme.background
    ) { pad ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(pad)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 14.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text("启航题库", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall, modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Center)
            Text("不登录也能离线刷题；登录后换手机可续上记录。", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium, modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Center)

            // 登录方式切换：验证码 / 密码
            TabRow(selectedTabIndex = if (tab == LoginTab.CODE) 0 else 1) {
                Tab(selected = tab == LoginTab.CODE, onClick = { tab = LoginTab.CODE }, text = { Text("验证码登录") })
                Tab(selected = tab == LoginTab.PWD, onClick = { tab = LoginTab.PWD }, text = { Text("密码登录") })
            }

            // 手机号
            OutlinedTextField(
                value = phone,
                onValueChange = { if (it.length <= 11 && it.all(Char::isDigit)) phone = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("手机号") },
                placeholder = { Text("11 位手机号") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                shape = RoundedCornerShape(12.dp)
            )

            if (tab == LoginTab.CODE) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp), modifier = Modifier.fillMaxWidth()) {
                    OutlinedTextField(
                        value = code,
                        onValueChange = { if (it.length <= 6 && it.all(Char::isDigit)) code = it },
                        modifier = Modifier.weight(1f),
                        label = { Text("验证码") },
                        placeholder = { Text("6 位数字") },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                        shape = RoundedCornerShape(12.dp)
                    )
                    Button(
                        onClick = { sendCode() },
                        enabled = !sending && left == 0,
                        shape = RoundedCornerShape(12.dp),
                        modifier = Modifier.height(56.dp)
                    ) { Text(if (left > 0) "${left}s" else "获取验证码") }
                }
            } else {
                OutlinedTextField(
                    value = pwd,
                    onValueChange = { if (it.length <= 20 && it.all(Char::isDigit)) pwd = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("密码") },
                    placeholder = { Text("6~20 位数字") },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                    shape = RoundedCornerShape(12.dp)
                )
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
                    Text(
                        text = "忘记密码",
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.labelMedium,
                        modifier = Modifier.clickable {
                            // Without a reset route, the user is told to log in by code and change
                            // the password from account settings.
                            if (onForgotPassword != null) onForgotPassword()
                            else ToastUtil.show(context, "忘记密码：用验证码登录后到「我的 → 账号与安全」修改")
                        }
                    )
                }
            }

            if (tip.isNotBlank()) {
                Text(tip, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
            }

            Button(
                onClick = { login() },
                enabled = !logging,
                shape = RoundedCornerShape(12.dp),
                modifier = Modifier.fillMaxWidth().height(50.dp)
            ) { Text("登录") }

            Row(modifier = Modifier.fillMaxWidth()) {
                // The box writes only the local agreed flag; markAgreed persists it on the next
                // send or login.
                Checkbox(checked = agreed, onCheckedChange = { agreed = it })
                Column(modifier = Modifier.weight(1f).padding(top = 12.dp)) {
                    Text("我已阅读并同意以下条款", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        PolicyLink("《用户协议》", onOpenAgreement, context)
                        Text("与", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
                        PolicyLink("《隐私政策》", onOpenPrivacy, context)
                    }
                }
            }
            Text("首次登录后可在「我的 → 账号与安全」设置登录密码，设好后无网络也能登录。", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)

            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                BoxLine(Modifier.weight(1f))
                Text("  或  ", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
                BoxLine(Modifier.weight(1f))
            }
            // This button only shows a notice and starts no login flow.
            OutlinedButton(onClick = { ToastUtil.show(context, "微信登录将在开放平台资质审核通过后开放") }, shape = RoundedCornerShape(12.dp), modifier = Modifier.fillMaxWidth().height(48.dp)) { Text("微信登录") }
            Spacer(Modifier.height(2.dp))
            Text(
                "仅浏览题库（不登录）",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelMedium,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth().clickable { onBrowseOnly() }.padding(vertical = 8.dp)
            )
        }
    }

    // All three exits mark the prompt as shown. Only the confirm button goes to password setup;
    // dismissing the dialog or choosing "not now" finishes login through onLoggedIn.
    if (showPwdGuide) {
        AlertDialog(
            onDismissRequest = {
                showPwdGuide = false
                PrivacyPrefs.pwdPromptShown = true
                onLoggedIn()
            },
            confirmButton = {
                TextButton(onClick = {
                    showPwdGuide = false
                    PrivacyPrefs.pwdPromptShown = true
                    onSetPassword()
                }) { Text("设置密码") }
            },
            dismissButton = {
                TextButton(onClick = {
                    showPwdGuide = false
                    PrivacyPrefs.pwdPromptShown = true
                    onLoggedIn()
                }) { Text("暂不设置") }
            },
            title = { Text("设置登录密码") },
            text = { Text("设置后无网络也能用手机号和密码登录。") }
        )
    }
}

/**
 * Padding comes before background, so the 1dp line is inset 4dp on each side of its weighted slot.
 */
@Composable
private fun BoxLine(modifier: Modifier) {
    Box(modifier.height(1.dp).padding(horizontal = 4.dp).background(MaterialTheme.colorScheme.outline.copy(alpha = 0.4f)))
}

/**
 * When no handler is provided, the link shows a toast naming the menu entry where the full text
 * can be found.
 */
@Composable
private fun PolicyLink(text: String, onClick: (() -> Unit)?, context: Context) {
    Text(
        text,
        color = MaterialTheme.colorScheme.primary,
        style = MaterialTheme.typography.labelMedium,
        modifier = Modifier.clickable {
            if (onClick != null) onClick()
            else ToastUtil.show(context, "$text 全文见「我的 → $text」")
        }
    )
}

/** 登录后先上传本地进度，成功再拉取云端进度并记下已认领的账号 */
private fun claimLocalData(uid: Long) {
    // Uids of 0 or below, including the fallback from an unparseable id, start no sync and leave
    // claimedUid unchanged.
    if (uid <= 0L) return
    claimScope.launch {
        // A failed push stops the claim before the pull, so claimedUid stays unset and the user is
        // told syncing will happen once online.
        val synced = Syncs.pushNow().getOrNull()
        if (synced == null) {
            mainPost {
                RemoteAccountRepo.postSyncTip("已登录，联网后自动同步")
            }
            return@launch
        }
        // Pull failures are swallowed; the account is still recorded as claimed because the local
        // upload already succeeded.
        runCatching { CloudSyncService.pullNow() }
        TokenStore.claimedUid = uid
        // For example, 12 uploaded records give the count message; 0 gives the plain synced
        // message.
        val msg = if (synced > 0) "已同步 $synced 条记录，云端进度已更新"
        else "云端进度已同步"
        mainPost {
            RemoteAccountRepo.postSyncTip(msg)
        }
    }
}

/**
 * The post always queues the block for a later main-loop turn, even when called on the main
 * thread.
 */
private fun mainPost(block: () -> Unit) {
    mainHandler.post { block() }
}

/** 返回上一页；登录页是起始页（没有上一页）时进入首页，未选职级先进职级页。 */
internal fun leaveLogin(nav: NavHostController, ctx: Context) {
    // Having no previous entry means login was the start destination, so the whole graph is
    // cleared and Back cannot return to this page.
    if (nav.previousBackStackEntry != null) nav.popBackStack()
    else nav.navigate(if (RankPrefs.current(ctx) == null) "rank" else "home") { popUpTo(nav.graph.id) { inclusive = true } }
}

/**
 * onLoggedIn and onBrowseOnly are not passed, so they default to onBack and both leave through
 * leaveLogin.
 */
@Composable
internal fun loginScreen(nav: NavHostController, onEnsureNetwork: () -> Unit) {
    val ctx = LocalContext.current
    // The set-password route pops login inclusively, so backing out of password setup does not
    // reopen this page; the reset route keeps login underneath.
    LoginScreen(
        onBack = { leaveLogin(nav, ctx) },
        onOpenAgreement = { nav.navigate("compliance/agreement") },
        onOpenPrivacy = { nav.navigate("compliance/privacy") },
        onEnsureNetwork = onEnsureNetwork,
        onSetPassword = { nav.navigate("setpwd/set") { popUpTo("login") { inclusive = true } } },
        onForgotPassword = { nav.navigate("setpwd/reset") },
    )
}
