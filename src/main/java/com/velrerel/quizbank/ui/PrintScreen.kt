/*
 * Builds a print screen where the user picks a subject bank and a print mode, then tunes the
 * question count or number of sets, the question order and the answer detail. One debounced effect
 * turns the current choices into a PrintService.Request, downloads the resulting PDF and renders
 * its first page into the preview card. A second effect fills in the available-question count and
 * the default order and count whenever the subject or mode changes. The state holders are created
 * in PrintScreen and passed into PrintCardContent and the bottom bar. The full-screen viewer opens
 * when showFullPdf is set and a result exists, and it downloads and renders up to
 * MAX_PREVIEW_PAGES pages on its own.
 */
package com.velrerel.quizbank.ui

import android.graphics.Bitmap
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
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
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.velrerel.quizbank.api.PrintService
import com.velrerel.quizbank.data.PdfPrinter
import com.velrerel.quizbank.data.Repo
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * 打印页：选科目 → 选模式 → 题量/套数 → 顺序 → 答案详略，下方预览随配置自动刷新。
 * 只从你自己的错题 / 收藏 / 高频池出题（PrintService），不提供整库导出。
 * 题量：留空=该范围全部；填 0 或负数也按全部处理。
 */
@Composable
fun PrintScreen(onBack: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()

    val subject = remember { mutableStateOf<String?>(null) }   // 按题库（科目）选
    val mode = remember { mutableStateOf<PrintMode?>(null) }
    val order = remember { mutableStateOf(PrintService.Order.RANDOM) }
    val answer = remember { mutableStateOf(PrintService.AnswerAt.END) }
    val resolve = remember { mutableStateOf(PrintService.Resolve.FULL) }   // 答案详略
    val setCount = remember { mutableStateOf(1) }              // 密卷打印几套（选「真题密卷」时有效）
    val countText = remember { mutableStateOf("") }            // 题量：留空=全部，填正整数=只打这么多题（=0 或负数也按全部）
    val eligible = remember { mutableStateOf(0) }              // 当前范围可用题数（普通模式下用来提示）

    val gen = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val result = remember { mutableStateOf<PrintService.Result?>(null) }
    val previewPage = remember { mutableStateOf<ImageBitmap?>(null) }
    val showFullPdf = remember { mutableStateOf(false) }
    val downloadingFull = remember { mutableStateOf(false) }

    // 按科目分组，每个科目取第一个题库
    val subjectGroups = remember {
        // This runs only once, because remember keeps the list for as long as the screen stays in
        // composition. Banks added later do not show until the screen is recreated.
        Repo.init(ctx)   // 装包后索引已清，先重新载入
        // Banks are grouped by course name, and only the first bank of each course is kept as that
        // subject's id. For example, two banks under one course produce a single chip that selects
        // the first bank.
        Repo.banks.groupBy { it.courseName }.map { (name, grp) -> name to grp.first().bankId }
    }
    // This flag gates both the bottom action bar and the whole lower configuration and preview
    // section.
    val canConfigure = subject.value != null && mode.value != null

    // 选完科目和模式先算一次可用题数（放 IO）
    LaunchedEffect(subject.value, mode.value) {
        val s = subject.value ?: return@LaunchedEffect
        val m = mode.value ?: return@LaunchedEffect
        // The eligible count is computed before the defaults are reset. Writing countText below
        // also changes a key of the preview effect, so the preview rebuilds with the new defaults.
        eligible.value = withContext(Dispatchers.IO) { PrintCountLoader(m, s, ctx).run() }
        // Mock modes always get RANDOM. Every other mode starts from its own default order, which
        // replaces whatever the user picked under the previous mode.
        order.value = if (m.isMock) PrintService.Order.RANDOM else m.order   // 切模式时圈出默认出题顺序
        countText.value = when (m) {                                         // HOT / OFTEN 默认 50 题；其余范围默认“全部”（留空）
            PrintMode.HOT -> "50"
            PrintMode.OFTEN -> "50"
            else -> ""
        }
    }

    // 预览：改任一配置时自动重建（带防抖，避免连续触发）
    LaunchedEffect(subject.value, mode.value, order.value, answer.value, resolve.value, setCount.value, countText.value) {
        val m = mode.value ?: return@LaunchedEffect
        val s = subject.value ?: return@LaunchedEffect
        // LaunchedEffect cancels and restarts this block whenever any key changes. Changes that
        // arrive within 800 ms of each other therefore cancel the earlier run during this delay,
        // and only the last configuration reaches PrintService.
        delay(800)
        gen.value = true
        error.value = null
        // 密卷：按该科整卷题数 × 套数。英语卷 92，其余 160。
        val limitQ = when {
            // For example, a bank whose id does not contain "eng", printed as 2 sets, gives 160 ×
            // 2 = 320 questions.
            m.isMock -> questionsPerSet(s) * setCount.value
            else -> countText.value.toIntOrNull() ?: 0   // 留空 / 0 / 负数 → 0（全部，由 PrintService 兜底）
        }
        // Spacing is always SMALL, and mock papers are forced to RANDOM order here even if the
        // order state holds something else.
        val req = PrintService.Request(
            scope = m.scope, subject = s,
            count = limitQ, resolve = resolve.value, answerAt = answer.value,
            space = PrintService.Space.SMALL,
            order = if (m.isMock) PrintService.Order.RANDOM else order.value,
        )
        // On failure, the old result and thumbnail are cleared so that the card shows only the
        // error message.
        when (val res = PrintService.create(req)) {
            is PrintService.CreateResult.Failed -> { result.value = null; previewPage.value = null; error.value = res.message }
            is PrintService.CreateResult.Ok -> {
                result.value = res.result
                // If the download returns null, the result text stays visible but no thumbnail is
                // shown.
                val f = PdfPrinter.download(ctx, res.result.pdfUrl, "preview.pdf")
                previewPage.value = f?.let { renderFirstPage(it) }
            }
        }
        // Only a run that reaches this point clears the spinner flag.
        gen.value = false
    }

    Scaffold(
        topBar = { QuizTopBar(if (mode.value?.isMock == true) "真题密卷" else "打印", null, onBack) },
        bottomBar = {
            if (canConfigure) {
                Surface(color = MaterialTheme.colorScheme.surface, shadowElevation = 8.dp) {
                    // The bar is given the shared result and the showFullPdf and downloadingFull
                    // flags. The block at the end of PrintScreen reads showFullPdf to open the
                    // viewer.
                    PrintScreenRowContent(scope, ctx, result, showFullPdf, downloadingFull)()
                }
            }
        },
        containerColor = MaterialTheme.colorScheme.background,
    ) { pad ->
        Column(
            Modifier.fillMaxSize().padding(pad).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // ── 固定按钮区 ──
            SectionLabel("选科目")
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The first three subjects fill the top row, and all remaining subjects share the
                // second row.
                subjectGroups.take(3).forEach { (name, bankId) ->
                    OptChip(label = name, selected = subject.value == bankId, modifier = Modifier.weight(1f)) { subject.value = bankId }
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                subjectGroups.drop(3).forEach { (name, bankId) ->
                    OptChip(label = name, selected = subject.value == bankId, modifier = Modifier.weight(1f)) { subject.value = bankId }
                }
                // With fewer than five groups, a spacer takes one weight slot. For example, with
                // four subjects the single chip in the second row stays half width instead of
                // stretching across the whole row.
                if (subjectGroups.size < 5) Spacer(Modifier.weight(1f))
            }
            SectionLabel("选模式")
            // 模式按钮：每行 2 个
            PrintMode.entries.chunked(2).forEach { rowModes ->
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    rowModes.forEach { m ->
                        OptChip(label = m.label, selected = mode.value == m, modifier = Modifier.weight(1f), icon = m.icon) {
                            mode.value = m
                            // Switching into a mock mode always resets the set count to 1, even if
                            // a larger number was chosen earlier.
                            if (m.isMock) setCount.value = 1   // 密卷默认只打 1 套
                        }
                    }
                    // When the number of modes is odd, the last chip is paired with a spacer so it
                    // keeps the same width as the others.
                    if (rowModes.size == 1) Spacer(Modifier.weight(1f))
                }
            }

            if (canConfigure) {
                Spacer(Modifier.height(2.dp))
                // 密卷：问打印几套；普通模式问题量
                if (mode.value?.isMock == true) {
                    SectionLabel("打印几套（每套是一整份模拟卷）")
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        (1..5).forEach { n ->
                            OptChip(label = "$n 套", selected = setCount.value == n, modifier = Modifier.weight(1f)) { setCount.value = n }
                        }
                    }
                } else {
                    SectionLabel("本次打印题量")
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Input is reduced to digits and cut to four characters, so the parsed
                        // count can only be empty or a value from 0 to 9999.
                        OutlinedTextField(
                            value = countText.value,
                            onValueChange = { countText.value = it.filter { ch -> ch.isDigit() }.take(4) },
                            modifier = Modifier.width(120.dp),
                            placeholder = { Text("全部") },
                            singleLine = true,
                            shape = RoundedCornerShape(10.dp),
                        )
                        Spacer(Modifier.width(10.dp))
                        // This shows the count computed by the first effect. It reads 0 until that
                        // IO call returns.
                        Text("共 ${eligible.value} 题可打", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
                    }
                    Text("留空 = 该范围全部题目；填 0 或负数也按全部处理",
                        color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp)
                }
                SectionLabel("出题顺序")
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    PrintService.Order.entries.forEach { o ->
                        // 密卷固定随机顺序，点了也不改；否则就是普通选择
                        val sel = if (mode.value?.isMock == true) PrintService.Order.RANDOM else order.value
                        // In mock mode the click handler does nothing and the highlight stays on
                        // RANDOM.
                        OptChip(label = o.label, selected = sel == o, modifier = Modifier.weight(1f)) {
                            if (mode.value?.isMock != true) order.value = o
                        }
                    }
                }
                SectionLabel("答案详略")
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    PrintService.Resolve.entries.forEach { r ->
                        OptChip(label = r.label, selected = resolve.value == r, modifier = Modifier.weight(1f)) { resolve.value = r }
                    }
                }

                // ── 下半预览区（随配置刷新）──
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp),
                    colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
                ) {
                    PrintCardContent(gen, result, previewPage, error)
                }
                // 来源说明：只从用户自己的错题/收藏/高频池出题，不可整库导出
                Text(
                    "只从你自己的错题、收藏或高频池出题，不提供整库导出。",
                    color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp,
                    modifier = Modifier.padding(bottom = 8.dp),
                )
            }
        }
    }

    // 全屏查看
    val fp = result.value
    // The result is copied to a local value so the smart cast holds through the null check.
    if (showFullPdf.value && fp != null) {
        FullScreenPdfPreview(fp.pdfUrl) { showFullPdf.value = false }
    }
}

/** 预览卡：生成中转圈；失败显示原因；成功显示首页缩略图与页数、题数等。 */
@Composable
private fun PrintCardContent(
    gen: MutableState<Boolean>, result: MutableState<PrintService.Result?>,
    previewPage: MutableState<ImageBitmap?>, error: MutableState<String?>,
) {
    Column(Modifier.fillMaxWidth().padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        val r = result.value
        // The spinner is checked first, so it hides both the previous error and the previous
        // result while a new preview is being built.
        when {
            gen.value -> Box(Modifier.fillMaxWidth().height(120.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
            error.value != null -> Text(error.value!!, color = MaterialTheme.colorScheme.error, fontSize = 14.sp)
            r == null -> Text("预览生成后显示在这里", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
            else -> {
                if (r.paper.isNotBlank()) Text(r.paper, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                // For example, 3 pages, 40 questions, 5 sub-questions and 2 skipped read "共 3 页 ·
                // 40 题（含 5 小题） · 跳过 2 题". A count of zero leaves its part out.
                Text("共 ${r.pages} 页 · ${r.questionCount} 题" + (if (r.subQuestionCount > 0) "（含 ${r.subQuestionCount} 小题）" else "") +
                    (if (r.skipped > 0) " · 跳过 ${r.skipped} 题" else ""), fontSize = 13.sp)
                if (r.note.isNotBlank()) Text(r.note, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                previewPage.value?.let { Image(it, "预览", Modifier.fillMaxWidth(), contentScale = ContentScale.FillWidth) }
            }
        }
    }
}

/**
 * This adapts the screen to navigation, so that going back pops the back stack.
 */
@Composable
internal fun printScreen(nav: NavHostController) = PrintScreen { nav.popBackStack() }

/** 每套密卷的题数：英语卷 92，其余 160。 */
private fun questionsPerSet(bankId: String): Int = if (bankId.contains("eng", ignoreCase = true)) 92 else 160

@Composable
private fun SectionLabel(text: String) = Text(text, color = MaterialTheme.colorScheme.onSurface, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)

@Composable
private fun BigButton(label: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    Card(
        onClick = onClick,
        modifier = modifier.height(52.dp),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
    ) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text(label, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
        }
    }
}

@Composable
private fun OptChip(label: String, selected: Boolean, modifier: Modifier = Modifier, icon: Int? = null, onClick: () -> Unit) {
    // A selected chip is filled with the primary colour, and an unselected chip uses
    // surfaceVariant.
    Card(
        onClick = onClick,
        modifier = modifier.height(44.dp),
        shape = RoundedCornerShape(10.dp),
        colors = CardDefaults.cardColors(
            containerColor = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surfaceVariant,
        ),
    ) {
        // OptChipContent returns a function that takes the card's column scope, and that function
        // is called here with this scope.
        OptChipContent(icon, selected, label)(this)
    }
}

/** 把 PDF 首页渲到 Bitmap 作预览缩略图。 */
private suspend fun renderFirstPage(file: File): ImageBitmap? = withContext(Dispatchers.IO) {
    runCatching {
        val pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
        // If the renderer constructor throws, the descriptor is closed right away. Otherwise the
        // renderer is closed by use. An empty document returns null.
        runCatching { PdfRenderer(pfd) }.onFailure { pfd.close() }.getOrThrow().use { renderer ->
            if (renderer.pageCount == 0) return@use null
            val page = renderer.openPage(0)
            val w = 720
            // The height follows the page's aspect ratio at a fixed width of 720. For example, a
            // 595 × 842 page gives 842 × 720 / 595 = 1018 pixels, and the result is never below 1.
            val h = (page.height * w.toFloat() / page.width).toInt().coerceAtLeast(1)
            val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            bmp.eraseColor(android.graphics.Color.WHITE)   // 填白底，防透明区域渲成全黑
            page.render(bmp, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
            page.close()
            bmp.asImageBitmap()
        }
    }.getOrNull()
}

/** 渲整份 PDF（最多 MAX_PREVIEW_PAGES 页，防超大文档 OOM）。每页按宽 900 等比渲成 ImageBitmap。 */
private const val MAX_PREVIEW_PAGES = 30
private suspend fun renderAllPages(file: File): List<ImageBitmap> = withContext(Dispatchers.IO) {
    runCatching {
        val out = ArrayList<ImageBitmap>()
        val pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
        // Pages after the thirtieth are dropped silently, and the viewer's page count then shows
        // the capped number.
        runCatching { PdfRenderer(pfd) }.onFailure { pfd.close() }.getOrThrow().use { renderer ->
            for (i in 0 until minOf(renderer.pageCount, MAX_PREVIEW_PAGES)) {
                val page = renderer.openPage(i)
                val w = 900
                // The width is fixed at 900. For example, a 595 × 842 page renders at 900 × 1273.
                val h = (page.height * w.toFloat() / page.width).toInt().coerceAtLeast(1)
                val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
                bmp.eraseColor(android.graphics.Color.WHITE)   // 填白底，防透明区域渲成全黑
                page.render(bmp, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                page.close()
                out.add(bmp.asImageBitmap())
            }
        }
        out
    }.getOrDefault(emptyList())
}

/** 全屏预览：点钮切页，双指缩放平移，点“关闭”退出。 */
@Composable
private fun FullScreenPdfPreview(url: String, onClose: () -> Unit) {
    val ctx = LocalContext.current
    val pages = remember { mutableStateOf<List<ImageBitmap>>(emptyList()) }
    val index = remember { mutableStateOf(0) }
    val scaleF = remember { mutableStateOf(1f) }
    val offX = remember { mutableStateOf(0f) }
    val offY = remember { mutableStateOf(0f) }
    val loading = remember { mutableStateOf(true) }

    LaunchedEffect(url) {
        // The download uses a different file name from the inline preview. The effect runs again
        // only if the URL changes.
        val f = PdfPrinter.download(ctx, url, "full.pdf")
        pages.value = f?.let { renderAllPages(it) } ?: emptyList()
        loading.value = false
    }

    Box(
        Modifier.fillMaxSize().background(Color.Black),
    ) {
        when {
            loading.value -> CircularProgressIndicator(Modifier.align(Alignment.Center), color = Color.White)
            pages.value.isEmpty() -> Text("预览加载失败", color = Color.White, fontSize = 15.sp, modifier = Modifier.align(Alignment.Center))
            else -> {
                // The index is clamped, so a page list shorter than the current index still shows
                // a valid page.
                val bmp = pages.value[index.value.coerceIn(0, pages.value.lastIndex)]
                Image(
                    bitmap = bmp, contentDescription = "第 ${index.value + 1} 页",
                    contentScale = ContentScale.Fit,
                    modifier = Modifier.fillMaxSize()
                        .graphicsLayer {
                            scaleX = scaleF.value; scaleY = scaleF.value
                            translationX = offX.value; translationY = offY.value
                        }
                        .pointerInput(pages.value.size) {
                            // Zoom is clamped between 1× and 4×. Panning is applied only while
                            // zoomed in, so a page at 1× cannot be dragged off-centre.
                            detectTransformGestures { _, pan, zoom, _ ->
                                val ns = (scaleF.value * zoom).coerceIn(1f, 4f)
                                scaleF.value = ns
                                if (ns > 1f) { offX.value += pan.x; offY.value += pan.y }
                            }
                        },
                )
            }
        }
        // —— 关闭 + 页码
        Row(
            Modifier.fillMaxWidth().padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("关闭", color = Color.White, fontSize = 15.sp,
                modifier = Modifier.clip(RoundedCornerShape(8.dp)).padding(8.dp).clickable { onClose() })
            Spacer(Modifier.weight(1f))
            if (pages.value.isNotEmpty()) {
                Text("${index.value + 1} / ${pages.value.size}", color = Color.White, fontSize = 14.sp)
            }
        }
        // —— 底部 上一页 / 下一页
        if (pages.value.size > 1) {
            Row(
                Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(bottom = 24.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.Top,
            ) {
                // Changing the page always resets zoom and offsets, so every page opens unzoomed
                // and centred. Taps past either end are ignored.
                TextButton(onClick = {
                    if (index.value > 0) { index.value--; scaleF.value = 1f; offX.value = 0f; offY.value = 0f }
                }) { Text("上一页", color = Color.White) }
                Spacer(Modifier.width(30.dp))
                TextButton(onClick = {
                    if (index.value < pages.value.size - 1) { index.value++; scaleF.value = 1f; offX.value = 0f; offY.value = 0f }
                }) { Text("下一页", color = Color.White) }
            }
        }
    }
}
