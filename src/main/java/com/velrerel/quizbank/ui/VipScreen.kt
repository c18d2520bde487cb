/*
 * Runs the membership page, which shows status from the server profile and redeems a 16-character
 * code. VipScreen holds loading, profile, code, busy and outcome as state and passes them to
 * VipStatusColumnContent and VipRedeemCardContent. redeem and exchangeClick both send the code
 * through redeemCall, which posts it and maps the reply into a RedeemOutcome. They differ in how
 * they report the result and in when they clear busy.
 */
package com.velrerel.quizbank.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.velrerel.quizbank.api.Api
import com.velrerel.quizbank.api.Profile
import com.velrerel.quizbank.api.ProfileRepo
import com.velrerel.quizbank.api.RemoteAccountRepo
import com.velrerel.quizbank.data.ToastUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/** 会员页：会员状态 + 16 位兑换码兑换。会员以服务端资料为准，本地不授予。 */
@Composable
fun VipScreen(onBack: () -> Unit, onOpenLogin: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val loggedIn = RemoteAccountRepo.currentAccount.loggedIn
    // Starts true only when logged in, so a logged-out user never sees the loading state.
    val loading = remember { mutableStateOf(loggedIn) }
    val profile = remember { mutableStateOf(ProfileRepo.current) }
    val code = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val outcome = remember { mutableStateOf<RedeemOutcome>(RedeemOutcome.None) }

    // Reruns when loggedIn changes; loading is cleared on both paths, and after the refresh when
    // logged in.
    LaunchedEffect(loggedIn) {
        if (loggedIn) { ProfileRepo.refresh(); profile.value = ProfileRepo.current }
        loading.value = false
    }

    Scaffold(
        topBar = { QuizTopBar("会员", null, onBack) },
        containerColor = MaterialTheme.colorScheme.background,
    ) { pad ->
        Column(
            Modifier.fillMaxSize().padding(pad).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // VipStatusColumnContent returns a block that is invoked here with the card's column
            // scope.
            Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp)) { VipStatusColumnContent(loading, profile)(this) }
            Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp)) {
                VipRedeemCardContent(loggedIn, ctx, onOpenLogin, scope, code, busy, profile, outcome)
            }
            // None has an empty message and is not shown; Ok uses the primary colour and Failed
            // uses the error colour.
            val o = outcome.value
            if (o != RedeemOutcome.None) Text(o.message, fontSize = 14.sp,
                color = if (o is RedeemOutcome.Ok) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error)
        }
    }
}

@Composable
internal fun vipScreen(nav: NavHostController) = VipScreen({ nav.popBackStack() }) { nav.navigate("login") }

/** 兑换结果：未兑换 / 成功 / 失败，[message] 为提示文案。 */
internal sealed class RedeemOutcome(val message: String) {
    /**
     * A singleton, so the comparison against None at the screen matches by identity.
     */
    object None : RedeemOutcome("")
    class Ok(message: String) : RedeemOutcome(message)
    class Failed(message: String) : RedeemOutcome(message)
}

/** 兑换码只留字母数字，转大写，最多 16 位。 */
internal fun sanitizeCode(s: String): String = s.uppercase().filter { it in 'A'..'Z' || it in '0'..'9' }.take(16)

/** 会员状态文案：有到期日显示前 10 位（日期），否则未开通。 */
internal fun vipStatusText(expireAt: String?): String =
    expireAt?.takeIf { it.isNotBlank() && it != "null" }?.let { "会员有效期至 " + it.take(10) } ?: "暂未开通会员"

/** 兑换：未登录去登录；不是 16 位不发请求；成功后清空输入并刷新资料。 */
internal fun redeem(
    loggedIn: Boolean, ctx: Context, onOpenLogin: () -> Unit, scope: CoroutineScope, busy: MutableState<Boolean>,
    code: MutableState<String>, profile: MutableState<Profile?>, outcome: MutableState<RedeemOutcome>,
) {
    // The login check comes first, so a logged-out tap only opens login, even while busy.
    if (!loggedIn) { onOpenLogin(); return }
    if (busy.value) return
    val c = code.value
    // The length is checked without calling the server, so a 15-character code sets a Failed
    // outcome immediately.
    if (c.length != 16) { outcome.value = RedeemOutcome.Failed("请输入 16 位兑换码"); return }
    busy.value = true
    scope.launch {
        val out = redeemCall(c)
        // On success the input is cleared and the profile reloaded before outcome and busy change,
        // so the button stays busy through the refresh.
        if (out is RedeemOutcome.Ok) { code.value = ""; ProfileRepo.refresh(); profile.value = ProfileRepo.current }
        outcome.value = out
        busy.value = false
        // Failures pass true as the toast's extra argument.
        ToastUtil.show(ctx, out.message, out is RedeemOutcome.Failed)
    }
}

/** 另一版兑换按钮：[enabled] 时兑换，结果以 toast 提示；成功后刷新资料（期间 loading）并回调 [onDone]。 */
internal fun exchangeClick(
    enabled: Boolean, ctx: Context, onDone: () -> Unit, scope: CoroutineScope, code: MutableState<String>,
    busy: MutableState<Boolean>, loading: MutableState<Boolean>, profile: MutableState<Profile?>,
) {
    // Taps while disabled or busy do nothing.
    if (!enabled || busy.value) return
    val c = code.value
    // Unlike redeem, a wrong length only shows a toast and sets no outcome.
    if (c.length != 16) { ToastUtil.show(ctx, "请输入 16 位兑换码"); return }
    busy.value = true
    scope.launch {
        val out = redeemCall(c)
        // busy clears before the refresh, which is tracked with loading instead; onDone runs only
        // after a success and the profile reload.
        busy.value = false
        ToastUtil.show(ctx, out.message, out is RedeemOutcome.Failed)
        if (out is RedeemOutcome.Ok) {
            code.value = ""
            loading.value = true
            ProfileRepo.refresh(); profile.value = ProfileRepo.current
            loading.value = false
            onDone()
        }
    }
}

/** POST /vip/redeem {code}；失败取服务端 detail。 */
private suspend fun redeemCall(code: String): RedeemOutcome {
    // The request body is a JSON object with a single code field.
    val r = Api.client.call("POST", "/vip/redeem", JSONObject().put("code", code).toString())
    // On failure the message comes from r.errorMessage, with a fixed fallback.
    if (!r.ok) return RedeemOutcome.Failed(r.errorMessage("兑换失败，请稍后重试"))
    // A missing or unparsable body, or a missing field, yields an empty string, which
    // vipStatusText turns into the not-a-member text.
    val exp = runCatching { JSONObject(r.body ?: "").optString("vip_expire_at") }.getOrDefault("")
    return RedeemOutcome.Ok("兑换成功，" + vipStatusText(exp))
}
