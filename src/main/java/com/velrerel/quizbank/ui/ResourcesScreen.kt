/*
 * Shows the resource-management screen and the two actions behind it. ResourcesScreen keeps the
 * package list, per-package progress, busy and checking flags and a tick counter in state, and
 * renders each package with GuidePkgRow in its checkbox-less form. downloadAll and checkUpdate
 * both guard on those flags, launch on the screen's scope, and bump tick when done. Because tick
 * is read as an effect key, bumping it reruns the space calculation and recomposes the list, so
 * stateOf is asked again for each row.
 */
package com.velrerel.quizbank.ui

import android.content.Context
import android.text.format.Formatter
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.velrerel.quizbank.api.PkgState
import com.velrerel.quizbank.api.ResourcePkg
import com.velrerel.quizbank.api.ResourceRepo
import com.velrerel.quizbank.data.ToastUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 资源管理：已占用空间、WiFi 自动更新开关、全部下载 / 检查更新、各资源包状态。 */
@Composable
fun ResourcesScreen(onBack: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val busy = remember { mutableStateOf(false) }
    val checking = remember { mutableStateOf(false) }
    // Seeded from ResourceRepo's current list; checkUpdate replaces it after a refresh.
    val pkgs = remember { mutableStateOf(ResourceRepo.packages()) }
    val progress = remember { mutableStateMapOf<String, Float>() }
    val tick = remember { mutableStateOf(0) }
    val total = remember { mutableLongStateOf(0L) }
    // The initial switch position comes from the stored setting, and each toggle writes straight
    // back through setAutoUpdate.
    val auto = remember { mutableStateOf(ResourceRepo.autoUpdateEnabled(ctx)) }
    // Receives the same state holders as the list, so its actions and the rows below share busy,
    // progress, pkgs and tick.
    val actions = remember { ResourceActionRow(ctx, scope, busy, pkgs, progress, tick, checking) }
    // 每次下载或检查后重算占用空间
    LaunchedEffect(tick.value) { total.longValue = TotalBytesLoader(ctx).load() }

    Scaffold(
        topBar = { QuizTopBar("资源管理", null, onBack) },
        containerColor = MaterialTheme.colorScheme.background,
    ) { pad ->
        LazyColumn(Modifier.fillMaxSize().padding(pad).padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            item { Text("已占用 ${Formatter.formatShortFileSize(ctx, total.longValue)}", fontSize = 14.sp, modifier = Modifier.padding(top = 8.dp)) }
            item {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text("自动更新资源", Modifier.weight(1f), fontSize = 14.sp)
                    Switch(auto.value, { auto.value = it; ResourceRepo.setAutoUpdate(ctx, it) })
                }
            }
            item { with(actions) { Content() } }
            // An empty list shows a hint pointing at the check-update action.
            if (pkgs.value.isEmpty()) item {
                Text("暂无资源列表，点「检查更新」获取", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
            }
            // Keyed by package id; onChange is null, so rows show no checkbox and the selected
            // argument is not drawn.
            items(pkgs.value, key = { it.id }) { p ->
                GuidePkgRow(p, false, progress[p.id], ResourceRepo.stateOf(p.id), !busy.value, null)
            }
        }
    }
}

@Composable
internal fun resourcesScreen(nav: NavHostController) = ResourcesScreen { nav.popBackStack() }

/** 顺序下载所有未装或过期的包；完成后 tick+1 刷新状态与占用。 */
internal fun downloadAll(
    ctx: Context, scope: CoroutineScope, busy: MutableState<Boolean>, pkgs: MutableState<List<ResourcePkg>>,
    progress: SnapshotStateMap<String, Float>, tick: MutableState<Int>,
) {
    // A second tap while a download runs is ignored.
    if (busy.value) return
    // Takes every package whose state is not INSTALLED, OUTDATED ones included; when none are left
    // it only shows a toast.
    val ids = pkgs.value.filter { ResourceRepo.stateOf(it.id) != PkgState.INSTALLED }.map { it.id }
    if (ids.isEmpty()) { ToastUtil.show(ctx, "资源已是最新"); return }
    busy.value = true
    scope.launch {
        val r = ResourceRepo.downloadSelected(ctx, ids, false) { id, p -> progress[id] = p }
        busy.value = false
        // Bumped after either outcome, so occupied space and row states are recomputed after a
        // failure too.
        tick.value++
        if (r.isSuccess) ToastUtil.show(ctx, "下载完成")
        else ToastUtil.show(ctx, "下载失败：" + (r.exceptionOrNull()?.message ?: "请稍后重试"), true)
    }
}

/** 重新拉取云端资源列表，提示待下载的包数。 */
internal fun checkUpdate(
    scope: CoroutineScope, checking: MutableState<Boolean>, busy: MutableState<Boolean>,
    progress: SnapshotStateMap<String, Float>, ctx: Context, pkgs: MutableState<List<ResourcePkg>>, tick: MutableState<Int>,
) {
    // Refuses while a check or a download is running.
    if (checking.value || busy.value) return
    checking.value = true
    scope.launch {
        val r = ResourceRepo.refresh()
        checking.value = false
        // The list is reloaded even when refresh failed, and stale progress values are then
        // dropped so rows show their state labels again.
        pkgs.value = ResourceRepo.packages()
        progress.clear()
        tick.value++
        val n = pkgs.value.count { ResourceRepo.stateOf(it.id) != PkgState.INSTALLED }
        // A failed refresh takes priority over the count; after a success with n = 3, the toast
        // says 3 packages can be downloaded.
        ToastUtil.show(ctx, when {
            r.isFailure -> "检查失败，请稍后重试"
            n > 0 -> "有 $n 个资源包可下载"
            else -> "资源已是最新"
        })
    }
}
