/*
 * Shows the seed-membership activity. On entry it loads the status once, then renders a status
 * card, check-in progress and, when eligible, a claim button. A claim calls seedClaim, then
 * refreshes the profile and reloads the status so the card matches the server. status, err and
 * busy are screen-local state; the status view wins over the error text, and a spinner shows while
 * neither is set.
 */
package com.velrerel.quizbank.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.velrerel.quizbank.api.ActivityApi
import com.velrerel.quizbank.api.ProfileRepo
import com.velrerel.quizbank.api.seedClaim
import com.velrerel.quizbank.api.seedStatus
import com.velrerel.quizbank.data.ToastUtil
import kotlinx.coroutines.launch

/** 种子会员活动页：活动状态、打卡进度；达标后领取（会员由服务端发放）。 */
@Composable
fun SeedScreen(onBack: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val status = remember { mutableStateOf<ActivityApi.SeedStatus?>(null) }
    val err = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }

    // Runs once per entry into composition; a failure with no message falls back to a fixed
    // load-failed text.
    LaunchedEffect(Unit) {
        seedStatus().onSuccess { status.value = it }.onFailure { err.value = it.message ?: "加载失败，请稍后重试" }
    }

    Scaffold(
        topBar = { QuizTopBar("种子会员", null, onBack) },
        containerColor = MaterialTheme.colorScheme.background,
    ) { pad ->
        Column(
            Modifier.fillMaxSize().padding(pad).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            val s = status.value
            // Order matters: a loaded status hides any error, and the spinner shows only while
            // both are null.
            when {
                s != null -> {
                    Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp)) { SeedStatusContent(s) }
                    // Check-in days appear only while the status string is active, for example as
                    // 3/7.
                    if (s.status == "active") Text("已打卡 ${s.loginDays}/${s.needDays} 天", fontSize = 15.sp)
                    // A granted claim replaces the button, and the button appears only when not
                    // granted and eligible.
                    if (s.granted) Text(if (s.permanent) "已领取永久会员" else "已领取", color = MaterialTheme.colorScheme.primary)
                    else if (s.eligible) Button(
                        onClick = {
                            busy.value = true
                            scope.launch {
                                // The suspend calls run in sequence: toast, profile refresh, then
                                // a status reload; if the reload fails, the previous status stays
                                // on screen.
                                seedClaim()
                                    .onSuccess {
                                        // The server's already flag picks the message, so a repeat
                                        // claim is still handled as a success.
                                        ToastUtil.show(ctx, if (it.already) "已经领取过了" else "领取成功")
                                        ProfileRepo.refresh()
                                        seedStatus().onSuccess { n -> status.value = n }
                                    }
                                    .onFailure { ToastUtil.show(ctx, it.message ?: "领取失败", true) }
                                // Reset after both branches and after the refreshes, so the button
                                // stays disabled with its in-progress label for the whole
                                // sequence.
                                busy.value = false
                            }
                        },
                        enabled = !busy.value,
                        modifier = Modifier.fillMaxWidth().height(48.dp),
                        shape = RoundedCornerShape(12.dp),
                    ) { Text(if (busy.value) "领取中…" else "领取会员") }
                }
                err.value != null -> Text(err.value!!, color = MaterialTheme.colorScheme.error)
                else -> Box(Modifier.fillMaxWidth().height(160.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
            }
        }
    }
}

/**
 * Back pops this destination.
 */
@Composable
internal fun seedScreen(nav: NavHostController) = SeedScreen { nav.popBackStack() }
