/*
 * Shows the user's study-team screen. It opens from a team snapshot cached in private
 * SharedPreferences, fetches fresh data through ActivityApi, and renders either a create/join view
 * or the team's details, members and invite code. Create, join and leave run in coroutines
 * launched from the screen's scope and write into the same MutableState holders that drive
 * rendering. Create and leave change what is shown before the request returns, and they put back a
 * snapshot if it fails. Each successful create, join or info fetch stores ActivityApi.lastTeamRaw
 * under one cache key, so the next visit opens with the newest data.
 */
package com.velrerel.quizbank.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.velrerel.quizbank.api.ActivityApi
import com.velrerel.quizbank.api.TokenStore
import com.velrerel.quizbank.api.teamCreate
import com.velrerel.quizbank.api.teamInfo
import com.velrerel.quizbank.api.teamJoin
import com.velrerel.quizbank.api.teamLeave
import com.velrerel.quizbank.data.ToastUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Renders the team screen and hands onBack to the top bar. All screen state lives in remember'd
 * holders here and is passed by reference to load and createTeam. Those functions write it from
 * coroutines launched in scope, and a scope from rememberCoroutineScope is cancelled when the
 * screen leaves composition.
 */
@Composable
fun TeamScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // Every request on this screen is launched from this scope, so a request still pending when
    // the screen is left is cancelled and never writes its result.
    val scope = rememberCoroutineScope()
    // One private preferences file holds the last raw team JSON under "team_info_cache", and
    // remember keeps the same instance across recompositions.
    val prefs = remember { context.getSharedPreferences("team_cache", Context.MODE_PRIVATE) }

    val cached = remember {
        // Parsed once, when the screen enters composition. If it yields null the screen starts on
        // the spinner; otherwise the cached team shows at once while a silent refresh runs.
        ActivityApi.parseTeamJson(prefs.getString("team_info_cache", null))
    }
    // info is the only source for what the content area renders. Join, create and leave overwrite
    // it directly, and they put their snapshot back on failure.
    val info = remember { mutableStateOf(cached) }
    // True only when there is no cached team, so a cache hit never shows the spinner.
    val loading = remember { mutableStateOf(cached == null) }
    // Set only by a non-silent load that fails while no team is shown; any successful load clears
    // it.
    val err = remember { mutableStateOf<String?>(null) }

    // Set while a create, join or leave request is in flight. Join and create return early while
    // it is set, and the create and join buttons are disabled.
    val busy = remember { mutableStateOf(false) }
    val joinCode = remember { mutableStateOf("") }
    // showCreate and showLeave toggle the two AlertDialogs drawn after the Scaffold.
    val showCreate = remember { mutableStateOf(false) }
    val showLeave = remember { mutableStateOf(false) }

    // Keyed on Unit, so it runs once when the screen enters composition. With a cache, silent is
    // true: no spinner is shown, and a failed fetch leaves the cached team on screen with no error
    // card.
    LaunchedEffect(Unit) { load(scope, loading, info, err, prefs, silent = cached != null) }

    Scaffold(
        topBar = { QuizTopBar("学习搭子", null, onBack) },
        containerColor = MaterialTheme.colorScheme.background
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            // The order of branches matters: the spinner wins over the error card, and both win
            // over team content. When nothing is loading, no error is set and info is null, as
            // while a leave request is pending, nothing is drawn here.
            when {
                loading.value -> Box(
                    Modifier.fillMaxWidth().height(160.dp),
                    contentAlignment = Alignment.Center
                ) { CircularProgressIndicator() }

                // err.value!! is read only in the branch that just checked it for null.
                err.value != null -> Card(
                    Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(14.dp),
                    colors = CardDefaults.cardColors(
                        containerColor = MaterialTheme.colorScheme.errorContainer
                    )
                ) { Text(err.value!!, modifier = Modifier.padding(16.dp)) }

                // An empty branch, so the content area stays blank rather than showing an old
                // team.
                info.value == null -> Unit

                else -> {
                    // Non-null here because the previous branch handled null.
                    val team = info.value!!

                    // Not in a team: the user can create a team or join one by invite code.
                    if (!team.inTeam) {
                        Card(
                            Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(12.dp),
                            colors = CardDefaults.cardColors(
                                containerColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.08f)
                            )
                        ) {
                            Text("猜题也要搭子！！",
                                 modifier = Modifier.padding(12.dp),
                                 fontSize = 13.sp)
                        }
                        // Only opens the confirmation dialog; the request itself is sent by
                        // createTeam from the dialog's buttons.
                        Button(
                            onClick = { showCreate.value = true },
                            enabled = !busy.value,
                            modifier = Modifier.fillMaxWidth().height(50.dp),
                            shape = RoundedCornerShape(12.dp)
                        ) { Text("创建新队伍（3人）") }

                        Card(
                            Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(12.dp),
                            colors = CardDefaults.cardColors(
                                containerColor = MaterialTheme.colorScheme.surface
                            )
                        ) {
                            Column(Modifier.padding(14.dp),
                                   verticalArrangement = Arrangement.spacedBy(8.dp)) {
                                Text("邀请码加入", fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                                // The field accepts any text. Only blankness is checked before
                                // sending; length and format are not.
                                OutlinedTextField(
                                    value = joinCode.value,
                                    onValueChange = { joinCode.value = it },
                                    placeholder = { Text("输入 6 位邀请码") },
                                    singleLine = true,
                                    modifier = Modifier.fillMaxWidth()
                                )
                                // The click handler repeats the busy and blank checks that the
                                // enabled flag already encodes, so a tap that lands before
                                // recomposition cannot start a second request. The snapshot is
                                // taken at tap time and restored by the failure path.
                                Button(
                                    onClick = {
                                        if (busy.value || joinCode.value.isBlank()) return@Button
                                        busy.value = true
                                        val snap = info.value
                                        scope.launch {
                                            // Sends the code exactly as typed, surrounding
                                            // whitespace included. The Kotlin Result is handled by
                                            // onSuccess and then onFailure; only one of them runs.
                                            ActivityApi.teamJoin(joinCode.value)
                                                .onSuccess {
                                                    // The returned team replaces the shown one, which
                                                    // switches the screen to the in-team view when the
                                                    // returned inTeam is true.
                                                    info.value = it
                                                    joinCode.value = ""
                                                    // Caches the raw JSON ActivityApi last kept. If that
                                                    // is null, nothing is written and the older cache
                                                    // stays.
                                                    ActivityApi.lastTeamRaw?.let { raw -> prefs.edit().putString("team_info_cache", raw).apply() }
                                                    ToastUtil.show(context, "已加入队伍")
                                                }
                                                .onFailure { info.value = snap; ToastUtil.show(context, it.message ?: "加入失败", true) }
                                            // Runs after either outcome and re-enables the
                                            // buttons.
                                            busy.value = false
                                        }
                                    },
                                    enabled = !busy.value && joinCode.value.isNotBlank(),
                                    modifier = Modifier.fillMaxWidth().height(42.dp),
                                    shape = RoundedCornerShape(10.dp)
                                ) { Text("加入队伍") }
                            }
                        }
                    } else {
                        // In a team: a header card with the name, head count and a status badge.
                        Card(
                            Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(12.dp),
                            colors = CardDefaults.cardColors(
                                containerColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.10f)
                            )
                        ) {
                            Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
                                Column(Modifier.weight(1f)) {
                                    Text(team.teamName, fontWeight = FontWeight.Bold, fontSize = 16.sp)
                                    Text("${team.size}/${team.sizeLimit} 人",
                                         color = MaterialTheme.colorScheme.onSurfaceVariant,
                                         fontSize = 12.sp)
                                }
                                // A full team gets the green running badge, and any smaller count
                                // gets the grey inactive one. For example, 3 of 3 shows 运行中 and 2
                                // of 3 shows 未激活.
                                if (team.size >= team.sizeLimit) {
                                    Surface(
                                        color = Color(0xFF4CAF50).copy(alpha = 0.14f),
                                        shape = RoundedCornerShape(8.dp)
                                    ) {
                                        Text("运行中", modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
                                             color = Color(0xFF2E7D32), fontSize = 11.sp, fontWeight = FontWeight.Bold)
                                    }
                                } else {
                                    Surface(
                                        color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.10f),
                                        shape = RoundedCornerShape(8.dp)
                                    ) {
                                        Text("未激活", modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
                                             color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp)
                                    }
                                }
                            }
                        }

                        // Card showing the team's week range from weekStart and weekEnd.
                        Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp),
                             colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)) {
                            Column(Modifier.padding(14.dp),
                                   verticalArrangement = Arrangement.spacedBy(8.dp)) {
                                Row(Modifier.fillMaxWidth()) {
                                    Text("团队周期", color = MaterialTheme.colorScheme.onSurfaceVariant,
                                         fontSize = 13.sp, modifier = Modifier.weight(1f))
                                    // 本结算周的起止日期
                                    val weekRange = "${team.weekStart} ~ ${team.weekEnd}"
                                    Text(weekRange, fontWeight = FontWeight.SemiBold, fontSize = 13.sp)
                                }
                            }
                        }

                        // Weekly progress card: how many members met the target, and the
                        // membership days earned.
                        Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp),
                             colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)) {
                            Column(Modifier.padding(14.dp),
                                   verticalArrangement = Arrangement.spacedBy(8.dp)) {
                                Row(Modifier.fillMaxWidth()) {
                                    Text("本周出勤", color = MaterialTheme.colorScheme.onSurfaceVariant,
                                         fontSize = 13.sp, modifier = Modifier.weight(1f))
                                    // Counts members whose done flag is set against team.size;
                                    // with two of three members done it reads 2/3.
                                    Text("${team.members.count { it.done }}/${team.size} 人已达标",
                                         fontWeight = FontWeight.Bold, color = Color(0xFFFF9800), fontSize = 13.sp)
                                }
                                Row(Modifier.fillMaxWidth()) {
                                    Text("供给进度", color = MaterialTheme.colorScheme.onSurfaceVariant,
                                         fontSize = 13.sp, modifier = Modifier.weight(1f))
                                    // 已得会员天数 / 上限，每周达标 +weekReward 天
                                    Text("${team.earnedDays}/${team.capDays} 天（每周 +${team.weekReward}）",
                                         fontWeight = FontWeight.Medium, fontSize = 13.sp)
                                }
                            }
                        }

                        Text("队伍成员", fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                        // One card per member, in the order the list arrives from the API.
                        team.members.forEach { m ->
                            Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp),
                                 colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)) {
                                Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                                    Box(
                                        Modifier.size(36.dp).clip(CircleShape)
                                            .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.12f)),
                                        contentAlignment = Alignment.Center
                                    ) {
                                        Icon(Icons.Default.Person, null,
                                             tint = MaterialTheme.colorScheme.primary,
                                             modifier = Modifier.size(20.dp))
                                    }
                                    // The name line compares the member's uid, converted to Long,
                                    // with TokenStore.uid to mark the current user.
                                    Column(Modifier.padding(start = 10.dp).weight(1f)) {
                                        // Being oneself only adds the suffix; the row is otherwise
                                        // identical.
                                        Text(m.nickname + if (m.uid.toLong() == TokenStore.uid) " (我)" else "",
                                             fontWeight = FontWeight.Medium, fontSize = 14.sp)
                                        // Each member's days are shown against the team-wide
                                        // targetDays. For example, daysThisWeek 2 with targetDays
                                        // 4 reads 2/4.
                                        val attendance = "本周出现 ${m.daysThisWeek}/${team.targetDays} 天"
                                        Text(attendance, color = MaterialTheme.colorScheme.onSurfaceVariant,
                                             fontSize = 11.sp)
                                    }
                                    // The badge follows the member's own done flag and does not
                                    // compare daysThisWeek with targetDays.
                                    if (m.done) {
                                        Surface(color = Color(0xFF2E7D32).copy(alpha = 0.12f), shape = RoundedCornerShape(8.dp)) {
                                            Text("达标", modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
                                                 color = Color(0xFF2E7D32), fontSize = 11.sp)
                                        }
                                    } else {
                                        Surface(color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.10f), shape = RoundedCornerShape(8.dp)) {
                                            Text("未达标", modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
                                                 color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp)
                                        }
                                    }
                                }
                            }
                        }

                        // The invite card is hidden when the code is blank.
                        if (team.inviteCode.isNotBlank()) {
                            Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp),
                                 colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)) {
                                Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
                                    Column(Modifier.weight(1f)) {
                                        Text("邀请码", fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                                        Text(team.inviteCode, fontWeight = FontWeight.Bold,
                                             fontSize = 22.sp, letterSpacing = 3.sp)
                                    }
                                    // Copies the code to the system clipboard as plain text under
                                    // the label "invite", then confirms with a toast.
                                    TextButton(onClick = {
                                        val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                                        cm.setPrimaryClip(ClipData.newPlainText("invite", team.inviteCode))
                                        ToastUtil.show(context, "邀请码已复制")
                                    }) {
                                        Icon(Icons.Default.ContentCopy, null, Modifier.size(16.dp))
                                        Text("复制", modifier = Modifier.padding(start = 4.dp))
                                    }
                                }
                            }
                        }

                        // Only opens the leave confirmation; nothing is sent until the user
                        // confirms.
                        TextButton(
                            onClick = { showLeave.value = true },
                            modifier = Modifier.fillMaxWidth()
                        ) {
                            Text("退出队伍", color = MaterialTheme.colorScheme.error)
                        }
                    }

                    // The rule notes sit after the if/else, so they appear under both the
                    // create/join view and the team view.
                    Text(
                        "· 每天有做题记录就算「出现」一天\n" +
                        "· 全队 4 天都到齐，每人多 7 天会员，每周一结算\n" +
                        "· 队长退出会自动顺延给下一个人",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 12.sp
                    )
                }
            }
        }
    }

    // Both buttons go through createTeam, which hides this dialog itself. If busy is already set,
    // createTeam returns at once and the dialog stays open.
    if (showCreate.value) {
        AlertDialog(
            onDismissRequest = { showCreate.value = false },
            title = { Text("创建新队伍") },
            text = { Text("创建需适配本人口味的队伍人数") },
            confirmButton = {
                TextButton(onClick = { createTeam(scope, busy, showCreate, info, context, prefs, 3) }) { Text("默认3人创建") }
            },
            dismissButton = {
                TextButton(onClick = { createTeam(scope, busy, showCreate, info, context, prefs, 3) }) { Text("3人队") }
            }
        )
    }

    // Confirming clears the team and turns off the spinner before the request, so the content area
    // stays empty until the result arrives. Unlike join and create, this path does not check busy
    // first.
    if (showLeave.value) {
        AlertDialog(
            onDismissRequest = { showLeave.value = false },
            title = { Text("确认退出队伍") },
            text = { Text("退出后，你可以随时重新加入或创建新队伍。队长退出会自动顺延给下一个人。") },
            confirmButton = {
                TextButton(onClick = {
                    showLeave.value = false
                    busy.value = true
                    val snap = info.value
                    info.value = null
                    loading.value = false
                    // 失败时恢复原队伍信息，成功后重新拉取
                    scope.launch {
                        // On success, a full non-silent load replaces the cleared state. On
                        // failure, the snapshot comes back and the old team is shown again.
                        ActivityApi.teamLeave()
                            .onSuccess {
                                ToastUtil.show(context, "已退出队伍")
                                // Non-silent, so the spinner shows, and a failed reload shows the
                                // error card because info is still null at that point.
                                load(scope, loading, info, err, prefs)
                            }
                            .onFailure { info.value = snap; ToastUtil.show(context, it.message ?: "操作失败", true) }
                        // Cleared as soon as the leave result is in. The reload started by load
                        // keeps running after this in its own coroutine.
                        busy.value = false
                    }
                }) { Text("确认退出", color = MaterialTheme.colorScheme.error) }
            },
            dismissButton = {
                TextButton(onClick = { showLeave.value = false }) { Text("取消") }
            }
        )
    }
}

/**
 * Navigation entry point: going back pops the nav back stack.
 */
@Composable
internal fun teamScreen(nav: NavHostController) = TeamScreen { nav.popBackStack() }

/**
 * Starts team creation with size members. It takes the screen's own state holders because it shows
 * a placeholder team before teamCreate answers and restores snap on failure.
 */
private fun createTeam(
    scope: CoroutineScope, busy: MutableState<Boolean>, showCreate: MutableState<Boolean>,
    info: MutableState<ActivityApi.TeamInfo?>, context: Context, prefs: SharedPreferences, size: Int
) {
    // Blocks a second create while any request is running.
    if (busy.value) return
    busy.value = true
    // Closed before the request so the placeholder team is visible under it right away.
    showCreate.value = false
    val snap = info.value
    // 先显示占位队伍，请求失败时回滚到 snap
    val m = ActivityApi.TeamMember(0, "我", "", 0, false, true)
    // The placeholder is built unless a team is on screen, whose fields then show until the
    // response arrives.
    val base = snap?.takeIf { it.inTeam } ?: ActivityApi.TeamInfo(
        true, 0, "正在创建…",
        1, size,
        30, 0, 4, 7,
        0, "", "", "",
        true, 0, 0,
        listOf(m)
    )
    // copy forces inTeam and sizeLimit even when the base came from an in-team snap. The in-team
    // branch therefore renders at once with the requested limit, for example a limit of 3 for size
    // 3.
    info.value = base.copy(inTeam = true, sizeLimit = size)
    // The placeholder stays on screen until this coroutine gets the server's answer.
    scope.launch {
        ActivityApi.teamCreate(size, "")
            .onSuccess { info.value = it;
                 // The same caching step as join and load, so a reopened screen starts with the
                 // newly created team.
                 ActivityApi.lastTeamRaw?.let { raw -> prefs.edit().putString("team_info_cache", raw).apply() }
                 ToastUtil.show(context, "队伍已创建")
                }
            .onFailure { info.value = snap; ToastUtil.show(context, it.message ?: "创建失败", true) }
        // Cleared after either outcome, re-enabling the create and join buttons.
        busy.value = false
    }
}

/**
 * Fetches team info into info. With silent false it raises the spinner first and lets a failure
 * show the error card. With silent true it does neither, so a failed refresh leaves the shown team
 * as it was.
 */
private fun load(
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    info: MutableState<ActivityApi.TeamInfo?>,
    err: MutableState<String?>,
    prefs: SharedPreferences,
    silent: Boolean = false
) {
    // Only the non-silent path raises the spinner; both paths lower it when the request ends.
    if (!silent) loading.value = true
    scope.launch {
        ActivityApi.teamInfo()
            .onSuccess { info.value = it; err.value = null
                ActivityApi.lastTeamRaw?.let { raw -> prefs.edit().putString("team_info_cache", raw).apply() }
            }
            .onFailure { if (!silent && info.value == null) err.value = it.message ?: "加载失败，请稍后重试" }
        // Runs after both outcomes, including the silent path, where loading was already false.
        loading.value = false
    }
}
