/*
 * Builds the account screen: account card, entry cards, cloud sync, wrong-answer and starred
 * stats, local backup and restore, clearing local data, and an in-app update flow. On entry the
 * screen warms up the question banks, fetches remote config and shows an update dialog when the
 * remote version code is newer. The update path runs startUpdate, then either a download coroutine
 * or the cached APK, then tryInstallApk, and may detour through the system install-permission page
 * and back into installLauncher. Backup, restore and sync all share one busy flag, and they bump a
 * shared refresh counter so the stats are recomputed.
 */
package com.velrerel.quizbank.ui

import android.content.Context
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velrerel.quizbank.api.ApkVersion
import com.velrerel.quizbank.api.RemoteAccountRepo
import com.velrerel.quizbank.api.RemoteConfigRepo
import com.velrerel.quizbank.api.TokenStore
import com.velrerel.quizbank.data.ApkUpdater
import com.velrerel.quizbank.data.Progress
import com.velrerel.quizbank.data.Repo
import com.velrerel.quizbank.data.ToastUtil
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/* 我的页：账号卡、云同步、错题/星标统计、本地备份与恢复、清空本地数据、新版本更新。 */
@Composable
fun MineScreen(
    onOpenBank: (String) -> Unit, onOpenPick: (String) -> Unit,
    onOpenCompliance: (String) -> Unit, onOpenReading: () -> Unit,
    onOpenReport: () -> Unit, onOpenMember: () -> Unit,
    onOpenLogin: () -> Unit, onOpenResources: () -> Unit,
    onOpenSettings: () -> Unit = {}, onOpenAbout: () -> Unit = {},
) {
    val ctx = LocalContext.current
    // This scope belongs to the composition, so backup, restore, sync and download coroutines are
    // cancelled if the screen leaves composition.
    val scope = rememberCoroutineScope()
    // 题库已加载则视为就绪，否则进入时在后台预热
    var ready by remember { mutableStateOf(Repo.banks.isNotEmpty()) }
    // Several states are kept both as a MutableState object and as a delegated var. The screen
    // reads and writes the var, while helpers such as doRestore, doSync and the sync and
    // backup-list items receive the object and change the same value.
    val confirmClearState = remember { mutableStateOf(false) }
    var confirmClear by confirmClearState
    // Counter bumped after clear, restore and sync. The stats below are remembered against it, so
    // each increment recomputes them.
    val refresh = remember { mutableStateOf(0) }
    var refreshKey by refresh
    val restoreDialogState = remember { mutableStateOf(false) }
    var restoreDialog by restoreDialogState
    val backupsState = remember { mutableStateOf(listOf<File>()) }
    var backups by backupsState
    val busyState = remember { mutableStateOf(false) }  // 备份/恢复/同步进行中
    var busy by busyState
    // 绑定提示卡是否展示，决定同步胶囊离底部的距离
    var bindCardVisible by remember { mutableStateOf(false) }
    // 新版提醒：拉取到比当前新的版本 → 弹窗；下载缓存供装不上时重试
    var apk by remember { mutableStateOf<ApkVersion?>(null) }
    var dlShow by remember { mutableStateOf(false) }                 // 下载弹窗在屏
    var dlProg by remember { mutableStateOf(ApkUpdater.Progress(0, 0)) }  // 下载进度
    var dlJob by remember { mutableStateOf<Job?>(null) }             // 下载任务（取消用）
    // Set when installing must wait for the permission grant, so the launcher callback can find
    // the file. It is cleared once the system installer is launched.
    var pendingApk by remember { mutableStateOf<File?>(null) }
    // 刚完成的云端同步简报，由底部同步胶囊显示
    var syncTip by remember { mutableStateOf<String?>(null) }

    // Result callback for the settings page opened from tryInstallApk. It falls back to the cached
    // APK when pendingApk is null, and does nothing if neither file exists.
    val installLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        // 从系统"安装未知应用"权限页返回 → 已授权就装（用刚下好的或上次缓存的 APK）
        val file = pendingApk ?: ApkUpdater.cachedApk(ctx)
        if (file != null && file.exists()) {
            if (ApkUpdater.canInstall(ctx)) {
                if (ApkUpdater.install(ctx, file)) pendingApk = null
                else ToastUtil.show(ctx, "无法唤起系统安装器，请到文件管理器手动安装", true)
            } else {
                ToastUtil.show(ctx, "还没获得安装权限，可稍后在系统设置里开启", true)
            }
        }
    }

    // 有安装权限就直接装；没有则记下待装文件并跳系统设置申请
    fun tryInstallApk(file: File) {
        // With permission already granted, install at once. pendingApk is cleared only when the
        // installer actually launches.
        if (ApkUpdater.canInstall(ctx)) {
            if (ApkUpdater.install(ctx, file)) pendingApk = null
            else ToastUtil.show(ctx, "无法唤起系统安装器，请到文件管理器手动安装", true)
            return
        }
        // Recorded before leaving for settings, because the result callback reads it on return.
        pendingApk = file
        // openInstallSettings receives a lambda that starts the permission page through
        // installLauncher. A false return means it could not be opened, so the user is told the
        // manual path.
        if (!ApkUpdater.openInstallSettings(ctx) { installLauncher.launch(it) }) {
            ToastUtil.show(ctx, "请到系统设置 → 应用 → 安装未知应用，允许本应用后重试", true)
        }
    }

    // 已下好且大小对（服务器没报 size 时不比）→ 直接装；否则起下载（显示进度，可取消）→ 下完自动装
    fun startUpdate(info: ApkVersion) {
        // Guard against starting a second download while the progress dialog is already showing.
        if (dlShow) return
        val cached = ApkUpdater.cachedApk(ctx)
        // Reuse the cached file when the server reports no size, or when sizes match. Example:
        // size 0 with any cached file installs directly; size 5_000_000 with a cached
        // 4_999_000-byte file downloads again.
        if (cached != null && (info.size <= 0 || cached.length() == info.size)) {
            pendingApk = cached
            tryInstallApk(cached)
            return
        }
        dlShow = true
        dlProg = ApkUpdater.Progress(0, info.size)
        // The Job is kept so the dialog's cancel button can call cancel on it; the result then
        // arrives as Result.Cancelled.
        dlJob = scope.launch {
            val r = ApkUpdater.download(ctx, info.url, info.size, info.sha256) { dlProg = it }
            // The dialog is hidden and the job cleared before branching, so the progress dialog
            // closes whatever the outcome.
            dlShow = false
            dlJob = null
            when (r) {
                is ApkUpdater.Result.Ok -> tryInstallApk(r.file)
                is ApkUpdater.Result.Failed -> ToastUtil.show(ctx, r.message, true)
                ApkUpdater.Result.Cancelled -> ToastUtil.show(ctx, "已取消更新")
            }
        }
    }

    // 拉取远端配置 → 有比当前新的版本就弹提醒（失败或没新版都静默）
    LaunchedEffect(Unit) {
        // Any failure in the refresh, or a missing version, leaves apk null, so no dialog appears.
        if (RemoteConfigRepo.refresh().isSuccess) {
            val v = RemoteConfigRepo.apkVersion()
            val cur = runCatching {
                val pi = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
                // From API 28 the long version code is narrowed to Int; older versions use the
                // deprecated int field.
                if (Build.VERSION.SDK_INT >= 28) pi.longVersionCode.toInt() else pi.versionCode
            }.getOrDefault(0)
            // If reading the installed version fails, cur is 0, so any positive remote code counts
            // as newer. Example: remote 42 against installed 41 opens the dialog; 41 against 41
            // does not.
            if (v != null && v.url.isNotBlank() && v.versionCode > cur) apk = v
        }
    }

    val acc = RemoteAccountRepo.currentAccount
    // 已登录时刷新账号信息（失败静默）
    LaunchedEffect(acc.loggedIn) {
        // runCatching swallows any exception from the account refresh, so a failure leaves the
        // current account data in place.
        if (acc.loggedIn) runCatching { RemoteAccountRepo.refreshAccount() }
    }
    // 后台同步留下的简报：取出交给同步胶囊显示，并标记已消费
    val pendingTip = RemoteAccountRepo.syncTip
    // Keyed on the tip value, so a new tip restarts the effect. The tip is copied into local state
    // before it is consumed, so it survives the repository clearing it.
    LaunchedEffect(pendingTip) {
        RemoteAccountRepo.syncTip?.let { syncTip = it; RemoteAccountRepo.consumeSyncTip() }
    }

    /** 备份到本机，结果用 Toast 提示。 */
    fun doBackup() {
        // Backup, restore and sync each check and set this shared flag, so at most one of them
        // runs at a time from this screen.
        if (busy) return
        busy = true
        scope.launch {
            val msg = withContext(Dispatchers.IO) { Repo.backup(ctx) }
            ToastUtil.show(ctx, msg, true)
            busy = false
        }
    }

    // 列出本机备份后打开恢复弹窗
    fun openRestore() {
        scope.launch {
            // Backup files are listed on the IO dispatcher, and the dialog opens only after the
            // list is in state.
            backups = withContext(Dispatchers.IO) { Repo.listBackups(ctx) }
            restoreDialog = true
        }
    }

    // 题库未加载时在后台线程预热，完成后标记就绪
    LaunchedEffect(Unit) {
        // Runs once per entry. ready flips to true only after initRepo returns on the IO
        // dispatcher.
        if (!ready) { withContext(Dispatchers.IO) { initRepo(ctx) }; ready = true }
    }
    // Totals and the starred count are read only when refreshKey changes, not on every
    // recomposition.
    val st = remember(refreshKey) { Progress.total() }
    val starN = remember(refreshKey) { Progress.starredCount() }
    val wrong = st.wrong

    // The Box lets the sync capsule and bind prompt float over the bottom of the list.
    Box(Modifier.fillMaxSize()) {
    LazyColumn(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background),
        contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item { Text("我的", fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleLarge) }
        // 账号卡
        item {
            MineScreenAccountItem(acc, onOpenSettings, onOpenLogin)
        }
        item { MineScreenResourcesItem(onOpenResources) }
        item { with(MineVipCardItem(onOpenMember)) { invoke() } }
        item { EntryCard("关于启航题库", "版本、备案与联系方式", Modifier.fillMaxWidth(), onOpenAbout) }
        // 云同步（手动），仅登录后显示
        if (acc.loggedIn) item {
            with(MineSyncCardItem(ctx, onOpenLogin, scope, busyState, refresh)) { invoke() }
        }
        item { with(MineStatsRowItem(wrong, onOpenPick, starN)) { invoke() } }
        item { HorizontalDivider() }
        item {
            BackupRestoreCard(onOpenReading, onOpenReport, busy,
                { doBackup() }, { openRestore() })
        }
        item { AccountCardItem(acc, onOpenSettings, onOpenLogin, onOpenCompliance, confirmClearState) }
        item { MineFooter() }
    }
    // 同步胶囊：绑定提示卡在屏时抬高到卡上方
    syncTip?.let {
        // The capsule sits 150 dp up while the bind card is visible, so the two do not overlap;
        // otherwise it sits 24 dp up.
        SyncCapsule(it, { syncTip = null },
            Modifier.align(Alignment.BottomCenter)
                .padding(start = 0.dp, top = 0.dp, end = 0.dp,
                    bottom = if (bindCardVisible) 150.dp else 24.dp))
    }
    // 绑定提示卡浮在底部，回报自身是否展示
    BindPromptCard(Modifier.align(Alignment.BottomCenter).padding(bottom = 16.dp)) { bindCardVisible = it }
    }
    // 清空确认（二次确认）
    if (confirmClear) AlertDialog(
        onDismissRequest = { confirmClear = false },
        confirmButton = {
            TextButton(onClick = {
                Progress.clearAll()
                confirmClear = false
                refreshKey++
            }) { Text("清空") }
        },
        dismissButton = { TextButton(onClick = { confirmClear = false }) { Text("取消") } },
        title = { Text("清空本地数据？") },
        text = { Text("将清空本机的刷题记录、错题和星标。") },
    )
    // 新版提醒：稍后 → 关闭；立即更新 → 下载并安装
    apk?.let { av ->
        AlertDialog(
            onDismissRequest = { apk = null },
            confirmButton = {
                TextButton(onClick = {
                    apk = null
                    startUpdate(av)
                }) { Text("立即更新") }
            },
            dismissButton = { TextButton(onClick = { apk = null }) { Text("稍后") } },
            title = { Text("发现新版本 v${av.versionName}") },
            text = { Text(av.notes.ifBlank { "新版本已发布，建议更新后再用。更新不会影响已做的题目和错题本。" }) },
        )
    }
    // 下载进度弹窗：进度条 + 取消（点外部关不掉）
    if (dlShow) {
        // A negative percent shows the indeterminate text and an empty bar. Example: p = 37 fills
        // the bar to a fraction of 0.37.
        val p = dlProg.percent
        AlertDialog(
            onDismissRequest = {},
            confirmButton = { TextButton(onClick = { dlJob?.cancel() }) { Text("取消下载") } },
            title = { Text("正在下载更新") },
            text = { Column {
                Text(if (p >= 0) "已下载 $p%" else "正在下载…",
                    style = MaterialTheme.typography.bodyMedium)
                Spacer(Modifier.height(10.dp))
                Box(Modifier.fillMaxWidth().height(8.dp)
                    .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.15f),
                        RoundedCornerShape(4.dp))) {
                    Box(Modifier.fillMaxWidth(if (p >= 0) (p / 100f).coerceIn(0f, 1f) else 0f)
                        .height(8.dp)
                        .background(MaterialTheme.colorScheme.primary, RoundedCornerShape(4.dp)))
                }
                Spacer(Modifier.height(8.dp))
                Text(buildString {
                    append(fmtMb(dlProg.downloaded))
                    // The total is appended only when known. Example: 3 MB of 10 MB reads "3.0 MB
                    // / 10.0 MB", and with an unknown total only "3.0 MB" shows.
                    if (dlProg.total > 0) append(" / ").append(fmtMb(dlProg.total))
                }, color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelMedium)
                Spacer(Modifier.height(6.dp))
                Text("下载完成后会自动校验安装包，校验通过才会安装。",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall)
            } },
        )
    }
    // 从备份恢复：点选一份备份即恢复
    if (restoreDialog) AlertDialog(
        onDismissRequest = { restoreDialog = false },
        confirmButton = { TextButton(onClick = { restoreDialog = false }) { Text("关闭") } },
        title = { Text("从备份恢复") },
        text = {
            MineScreenBackupsContent(backupsState, ctx, scope, busyState, restoreDialogState, refresh)
        },
    )
}

/**
 * Closes the dialog before restoring, reports the result with a Toast, then clears busy and bumps
 * refresh so the stats reload from restored data. A call while busy is ignored.
 */
internal fun doRestore(scope: CoroutineScope, busy: MutableState<Boolean>, restoreDialog: MutableState<Boolean>,
                       ctx: Context, refresh: MutableState<Int>, f: File) {
    if (busy.value) return
    busy.value = true
    restoreDialog.value = false
    scope.launch {
        val msg = withContext(Dispatchers.IO) { Repo.restore(ctx, f) }
        ToastUtil.show(ctx, msg, true)
        busy.value = false
        refresh.value++
    }
}

/** 手动云同步：未登录先提示并引导登录。 */
internal fun doSync(ctx: Context, onOpenLogin: () -> Unit, scope: CoroutineScope,
                    busy: MutableState<Boolean>, refresh: MutableState<Int>) {
    // The busy check comes first, so a tap during another operation neither syncs nor redirects to
    // login. A logged-out tap shows a Toast and opens login without touching busy.
    if (busy.value) return
    if (!TokenStore.isLoggedIn()) {
        ToastUtil.show(ctx, "登录后才能同步云端数据，本机刷题记录已正常保存", true)
        onOpenLogin()
        return
    }
    busy.value = true
    scope.launch {
        // The sync Result is turned into a message; when the exception has no message, a
        // network-unavailable fallback is shown.
        val r = withContext(Dispatchers.IO) { RemoteAccountRepo.sync() }
        ToastUtil.show(
            ctx,
            if (r.isSuccess) "同步完成：本机进度已上传，云端变更已拉取"
            else "同步失败（${r.exceptionOrNull()?.message ?: "网络不可用"}），本机数据未受影响",
            true)
        busy.value = false
        refresh.value++
    }
}

/**
 * Formats bytes as mebibytes with one decimal, using Locale.US for a dot separator. Example:
 * 1_572_864 gives "1.5 MB"; zero or negative gives "0 MB".
 */
private fun fmtMb(b: Long): String =
    if (b <= 0) "0 MB" else "%.1f MB".format(Locale.US, b / 1024.0 / 1024.0)

/** 会员状态短标签。 */
private fun vipShortLabel(vip: Boolean, expire: Long): String = when {
    // Cases are checked in order: not a member, expiry at or above the fixed threshold shown as
    // long-term, non-positive expiry shown without a date, and otherwise the expiry millis
    // formatted as a date in the device time zone.
    !vip -> "普通用户"
    expire >= 4_611_686_018_427_387_903L -> "会员 · 长期有效"
    expire <= 0 -> "会员"
    else -> "会员至 " + SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(expire))
}

/* ===== 子组件 ===== */

@Composable
internal fun AccountCard(loggedIn: Boolean, nick: String, phone: String, avatar: String, onClick: () -> Unit) {
    // The whole card is the click target, and onClick is the caller's choice of settings or login.
    Card(Modifier.fillMaxWidth().clickable(onClick = onClick),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)) {
        Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            // The avatar string is passed only when logged in; otherwise null is passed.
            val bmp = rememberRemoteBitmap(if (loggedIn) avatar else null)
            // 头像：登录态走远端（无则占位），未登录走占位
            Box(
                Modifier.size(44.dp).clip(RoundedCornerShape(50))
                    .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.12f)),
                contentAlignment = Alignment.Center,
            ) {
                // With no bitmap, the circle keeps its tinted background and shows a text
                // placeholder.
                if (bmp != null) Image(
                    bitmap = bmp, contentDescription = "头像",
                    modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop
                ) else Text("", fontSize = 20.sp)
            }
            // weight(1f) lets the text column take the free width, keeping the trailing arrow at
            // the right edge.
            Column(Modifier.weight(1f).padding(start = 12.dp)) {
                if (loggedIn) {
                    Text(nick.ifBlank { "已登录" }, fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.titleSmall)
                    Text(if (phone.length >= 4) "手机号 ****${phone}" else "手机号未同步",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall)
                } else {
                    // 未登录：引导去登录
                    Text("点击登录", fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.titleSmall)
                    Text("登录后刷题记录自动上云；不登录也能离线刷题",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall)
                }
            }
            Text(if (loggedIn) "›" else "登录 ›",
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.labelLarge)
        }
    }
}

@Composable
internal fun EntryCard(title: String, sub: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // The caller's modifier comes first, then clickable is chained onto it, so callers control
    // size and placement.
    Card(modifier.clickable(onClick = onClick), shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)) {
        Column(Modifier.padding(14.dp)) {
            Text(title, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
            Text(sub, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
        }
    }
}

/** 设置列表行：没开关，只有文字 + 右侧一个小圆点。 */
@Composable
internal fun SettingRow(label: String, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
        // RoundedCornerShape(50) means 50 percent corners, so the 6 dp box draws as a circle.
        Box(Modifier.size(6.dp).background(MaterialTheme.colorScheme.outline, RoundedCornerShape(50)))
    }
}

/** 阅读设置、年度报告、本机备份与恢复；忙时备份/恢复行只显示进行中。 */
@Composable
private fun BackupRestoreCard(onOpenReading: () -> Unit, onOpenReport: () -> Unit, busy: Boolean,
                              onBackup: () -> Unit, onRestore: () -> Unit) {
    Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)) {
        SettingRow("阅读设置", onOpenReading)
        SettingRow("年度学习报告", onOpenReport)
        // The row keeps its click handler while busy; doBackup returns early in that case.
        SettingRow(if (busy) "处理中…" else "数据备份", onBackup)
        SettingRow("从备份恢复", onRestore)
    }
}

/** 页脚：应用名与版本号。 */
@Composable
private fun MineFooter() {
    val ctx = LocalContext.current
    // Read once per composition of the footer; any failure or a null versionName shows "-".
    val ver = remember { runCatching { ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName }.getOrNull() ?: "-" }
    Text("启航题库 v$ver", Modifier.fillMaxWidth().padding(vertical = 12.dp), textAlign = TextAlign.Center,
        color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
}

/** 底部同步胶囊：显示同步简报，点一下或 4 秒后收起。 */
@Composable
private fun SyncCapsule(tip: String, onDismiss: () -> Unit, modifier: Modifier) {
    // Keyed on tip, so a new tip restarts the 4000 ms timer. If the parent clears the tip first,
    // the capsule leaves composition and the timer is cancelled.
    LaunchedEffect(tip) { delay(4000); onDismiss() }
    Text(tip, modifier.clip(RoundedCornerShape(50)).background(MaterialTheme.colorScheme.inverseSurface)
        .clickable(onClick = onDismiss).padding(horizontal = 16.dp, vertical = 8.dp),
        color = MaterialTheme.colorScheme.inverseOnSurface, style = MaterialTheme.typography.labelMedium)
}
