/*
 * Drives a first-run download choice: ResGuideScreen lists ResourceRepo's packages with
 * checkboxes, feeds per-package progress from ResourceRepo.downloadSelected into a shared map, and
 * leaves through onDone after a skip or a successful download. GuidePkgRow draws one package line
 * and is also used by the resources screen, which calls it without a checkbox. Selection, progress
 * and the downloading flag are state objects handed to PkgListItem as well, so the list rows and
 * the buttons below redraw from the same values.
 */
package com.velrerel.quizbank.ui

import android.text.format.Formatter
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.velrerel.quizbank.api.PkgState
import com.velrerel.quizbank.api.ResourcePkg
import com.velrerel.quizbank.api.ResourceRepo
import com.velrerel.quizbank.data.ToastUtil
import kotlinx.coroutines.launch

/**
 * 首次使用引导：列出云端资源包（必装的默认勾选），下载勾选的包；
 * 「跳过」或返回记为已跳过，之后可在「我的 → 资源管理」里下载。
 */
@Composable
fun ResGuideScreen(onDone: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val items = remember { ResourceRepo.packages() }
    // Pre-ticks only packages that are required and not yet INSTALLED, keyed by package id, so a
    // required package already on disk starts unticked.
    val selected = remember {
        mutableStateMapOf<String, Boolean>().apply { items.forEach { put(it.id, it.required && ResourceRepo.stateOf(it.id) != PkgState.INSTALLED) } }
    }
    // Filled by the download callback with a fraction per package id; GuidePkgRow treats values
    // below 1f as still running.
    val progress = remember { mutableStateMapOf<String, Float>() }
    val downloading = remember { mutableStateOf(false) }
    // PkgListItem receives the same package list and state holders that the summary and buttons
    // below read.
    val pkgItem = remember { PkgListItem(items, selected, progress, downloading) }
    // Skipping records the skipped flag before onDone, so leaving this way is remembered; the
    // download path calls onDone without setting it.
    val skip = { ResourceRepo.setGuideSkipped(ctx, true); onDone() }
    // Disabled while downloading, so back presses then fall through to the next handler instead of
    // being counted as a skip.
    BackHandler(enabled = !downloading.value) { skip() }

    // The top bar's back action is ignored while a download runs.
    Scaffold(
        topBar = { QuizTopBar("下载题库资源", null, { if (!downloading.value) skip() }) },
        containerColor = MaterialTheme.colorScheme.background,
    ) { pad ->
        Column(Modifier.fillMaxSize().padding(pad).padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text("首次使用需要下载题库资源，建议在 WiFi 下进行。", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
            LazyColumn(Modifier.weight(1f)) {
                // The count-based items overload calls the shared row renderer with each index
                // into items.
                items(items.size) { i -> with(pkgItem) { invoke(i) } }
            }
            // Recomputed on every recomposition from the selection map, so the summary and the
            // download button use the current ticks; for example, two ticked packages give two ids
            // and their summed size.
            val ids = items.filter { selected[it.id] == true }.map { it.id }
            Text("已选 ${ids.size} 个，共 ${Formatter.formatShortFileSize(ctx, ResourceRepo.totalSizeOf(ids))}", fontSize = 13.sp)
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                OutlinedButton(onClick = { skip() }, enabled = !downloading.value,
                    modifier = Modifier.weight(1f).height(48.dp), shape = RoundedCornerShape(12.dp)) { Text("跳过") }
                // The click captures this composition's ids, and downloading is set before launch
                // so both buttons disable at once.
                Button(
                    onClick = {
                        downloading.value = true
                        scope.launch {
                            val r = ResourceRepo.downloadSelected(ctx, ids, false) { id, p -> progress[id] = p }
                            // Cleared on both outcomes; on failure the screen stays with its
                            // selection, so the user can retry or skip.
                            downloading.value = false
                            if (r.isSuccess) { ToastUtil.show(ctx, "下载完成"); onDone() }
                            else ToastUtil.show(ctx, "下载失败：" + (r.exceptionOrNull()?.message ?: "请稍后重试"), true)
                        }
                    },
                    enabled = !downloading.value && ids.isNotEmpty(),
                    modifier = Modifier.weight(1f).height(48.dp), shape = RoundedCornerShape(12.dp),
                ) { DownloadLabel(downloading) }
            }
        }
    }
}

/**
 * Both exits of ResGuideScreen pop this destination off the back stack.
 */
@Composable
internal fun resGuideScreen(nav: NavHostController) = ResGuideScreen { nav.popBackStack() }

/** 资源包一行：勾选框（[onChange] 为 null 时不显示）、名称/大小/说明，右侧状态或下载进度。 */
@Composable
internal fun GuidePkgRow(
    pkg: ResourcePkg, selected: Boolean, progress: Float?, state: PkgState, enabled: Boolean,
    onChange: ((Boolean) -> Unit)?,
) {
    val ctx = LocalContext.current
    // No progress, or progress of 1f or more, counts as not running, so a finished package falls
    // back to its state label.
    val running = progress != null && progress < 1f
    Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        if (onChange != null) Checkbox(selected, onChange, enabled = enabled)
        Column(Modifier.weight(1f).padding(start = 4.dp, end = 8.dp)) {
            // A blank name shows the id instead, and required packages get a suffix.
            Text(pkg.name.ifBlank { pkg.id } + if (pkg.required) " · 必装" else "", fontWeight = FontWeight.SemiBold, fontSize = 15.sp)
            Text(Formatter.formatShortFileSize(ctx, pkg.size) + if (pkg.desc.isNotBlank()) " · " + pkg.desc else "",
                color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
            if (running) LinearProgressIndicator({ progress ?: 0f }, Modifier.fillMaxWidth().padding(top = 4.dp))
        }
        // The running percentage outranks the stored state, and the colour is muted only for
        // installed packages that are not downloading.
        Text(
            when {
                // Truncates, so 0.456 shows 45%.
                running -> "${((progress ?: 0f) * 100).toInt()}%"
                state == PkgState.INSTALLED -> "已安装"
                state == PkgState.OUTDATED -> "有更新"
                else -> "未下载"
            },
            fontSize = 12.sp,
            color = if (state == PkgState.INSTALLED && !running) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.primary,
        )
    }
}
