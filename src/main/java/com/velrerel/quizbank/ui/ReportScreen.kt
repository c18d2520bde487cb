/*
 * Shows a yearly study report screen that loads its data off the main thread, shows a spinner
 * until it arrives, then lists a summary card and an optional per-course distribution card.
 * Tapping the save button draws the same figures onto a fixed-size bitmap with Android Canvas
 * calls. It then writes that bitmap as a PNG into the shared Pictures collection through
 * MediaStore. The drawn bitmap is kept in Compose state so a preview card appears under the
 * button. A toast reports either the saved path or failure.
 */
package com.velrerel.quizbank.ui

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.ui.graphics.asImageBitmap
import androidx.navigation.NavHostController
import com.velrerel.quizbank.data.Progress
import com.velrerel.quizbank.data.ReportData
import com.velrerel.quizbank.data.ToastUtil
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun ReportScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    var reportData by remember { mutableStateOf<ReportData?>(null) }
    var previewBitmap by remember { mutableStateOf<Bitmap?>(null) }
    // Keyed on Unit, so the load runs once when the screen enters composition; the result is
    // assigned back on the composition's dispatcher, which triggers recomposition.
    LaunchedEffect(Unit) { reportData = withContext(Dispatchers.IO) { loadReportData() } }
    val data = reportData
    // Early return keeps everything below working on a non-null snapshot; until loading finishes
    // only the centered spinner is shown.
    if (data == null) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
        return
    }

    Scaffold(topBar = { QuizTopBar("年度学习报告", "${data.year} 年 · 启航题库", onBack) },
        containerColor = MaterialTheme.colorScheme.background) { pad ->
        Column(
            Modifier.fillMaxSize().padding(pad).verticalScroll(rememberScrollState()).padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Card(Modifier.fillMaxWidth(), RoundedCornerShape(12.dp), CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)) {
                ReportSummary(data)
            }
            // The distribution card is left out entirely when there are no courses.
            if (data.courseDist.isNotEmpty()) {
                Card(Modifier.fillMaxWidth(), RoundedCornerShape(12.dp), CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)) {
                    CourseDistribution(data)
                }
            }
            // Remembered per data and context, so the button receives the same lambda across
            // recompositions until either changes.
            val onSaveClick = remember(data, context) {
                {
                    val bmp = renderReportCard(data)
                    // The preview is set before saving, so it appears even when the save returns
                    // null.
                    previewBitmap = bmp
                    val savedName = saveToPictures(context, bmp)
                    // A null name covers every failure path of saveToPictures, including devices
                    // below API 29.
                    val msg = if (savedName != null) "报告卡片已保存：$savedName" else "保存失败"
                    ToastUtil.show(context, msg, true)
                }
            }
            Button(onClick = onSaveClick, modifier = Modifier.fillMaxWidth()) {
                SaveReportLabel()
            }
            // Nothing is shown here until the save button has been pressed at least once.
            previewBitmap?.let { preview ->
                Card(Modifier.fillMaxWidth(), RoundedCornerShape(12.dp),
                    CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
                ) {
                    ReportPreview(preview)
                }
            }
            Spacer(Modifier.height(20.dp))
        }
    }
}

/** 年度报告数据（Progress.annualReport），挂起调用，放 IO 线程里跑。 */
private suspend fun loadReportData(): ReportData = Progress.annualReport()

/** 四格统计：年度做题、正确率、连续天数、活跃天数。 */
@Composable
private fun ReportSummary(r: ReportData) {
    Row(Modifier.fillMaxWidth().padding(vertical = 16.dp), horizontalArrangement = Arrangement.SpaceEvenly) {
        Big("年度做题", r.total.toString())
        Big("正确率", "${r.rate}%")
        Big("连续天数", "${r.streak} 天")
        Big("活跃天数", "${r.activeDays} 天")
    }
}

/** 各科做题分布：科目名 + 数量。 */
@Composable
private fun CourseDistribution(r: ReportData) {
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text("各科做题分布", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
        r.courseDist.forEach { (name, n) ->
            Row(Modifier.fillMaxWidth()) {
                Text(name, Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
                Text("$n 道", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}

@Composable
private fun SaveReportLabel() {
    Text("保存报告卡片到相册")
}

/** 刚保存的报告卡片预览（720x1080）。 */
@Composable
private fun ReportPreview(bmp: Bitmap) {
    Image(bmp.asImageBitmap(), "报告卡片预览", Modifier.fillMaxWidth().aspectRatio(720f / 1080f).padding(12.dp))
}

/**
 * Stacks a bold primary-colored value above a small muted label, centered horizontally.
 */
@Composable
private fun Big(label: String, value: String) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(value, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
    }
}

// 绘制一张 720x1080 的年度学习报告卡片
private fun renderReportCard(r: ReportData): Bitmap {
    val W = 720; val H = 1080
    // ARGB_8888 keeps an alpha channel, which the translucent fills and the gold divider's alpha
    // rely on.
    val bmp = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888)
    val c = android.graphics.Canvas(bmp)
    val p = android.graphics.Paint()

    // 背景渐变
    p.shader = android.graphics.LinearGradient(0f, 0f, 0f, H.toFloat(), Color.parseColor("#0A1526"), Color.parseColor("#050B18"), android.graphics.Shader.TileMode.CLAMP)
    // The shader is cleared after the background so later fills with p use plain colors.
    c.drawRect(0f, 0f, W.toFloat(), H.toFloat(), p); p.shader = null

    val gold = Color.parseColor("#D3AC63"); val ivory = Color.parseColor("#E8E2D5"); val muted = Color.parseColor("#B9B2A4")
    // Each call builds its own anti-aliased Paint, so text settings never leak into p.
    fun text(s: String, x: Float, y: Float, size: Float, color: Int, bold: Boolean = false, center: Boolean = false, leftAlign: Boolean = false) {
        val tp = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG)
        tp.color = color; tp.textSize = size
        tp.typeface = android.graphics.Typeface.create(android.graphics.Typeface.DEFAULT, if (bold) android.graphics.Typeface.BOLD else android.graphics.Typeface.NORMAL)
        // Only leftAlign gives LEFT; with neither flag the text is still centered on x, which the
        // stat cells use to center inside each box.
        tp.textAlign = if (center) android.graphics.Paint.Align.CENTER else if (leftAlign) android.graphics.Paint.Align.LEFT else android.graphics.Paint.Align.CENTER
        // With center set the x argument is ignored and W/2 is used, which is why those callers
        // pass 0f.
        c.drawText(s, if (center) W / 2f else x, y, tp)
    }

    // 品牌头
    text("启航题库", 0f, 90f, 40f, gold, true, center = true)
    text("年度学习报告", 0f, 140f, 56f, Color.WHITE, true, center = true)
    text("${r.year} 年 · 学习记录", 0f, 180f, 26f, muted, center = true)
    p.color = gold; p.alpha = 120; p.strokeWidth = 2f; c.drawLine(90f, 220f, W - 90f, 220f, p); p.alpha = 255

    // 四格统计
    val stats = listOf("年度做题" to r.total.toString(), "正确率" to "${r.rate}%", "连续天数" to "${r.streak} 天", "活跃天数" to "${r.activeDays} 天")
    // Four cells share the 480px between the 90px margins minus three 20px gaps: (720-240)/4 =
    // 120. Cell i starts at 90 + i*140, so the last one ends at 630 = W-90.
    val cellW = (W - 180f - 60f) / 4f
    stats.forEachIndexed { i, (label, value) ->
        val x = 90f + i * (cellW + 20f)
        val rect = android.graphics.RectF(x, 260f, x + cellW, 420f)
        p.color = Color.parseColor("#14D3AC63"); c.drawRoundRect(rect, 18f, 18f, p)
        // 文字在各自格子内水平居中
        text(value, x + cellW / 2f, 330f, 44f, Color.WHITE, true)
        text(label, x + cellW / 2f, 370f, 24f, muted)
    }

    // 各科分布（最多 6 科）
    text("各科做题分布", 90f, 500f, 30f, gold, true, leftAlign = true)
    // Only six courses are drawn, but maxV scans the whole list, so bars scale against the largest
    // count overall.
    val list = r.courseDist.take(6)
    // coerceAtLeast(1) avoids dividing by zero when the list is empty or every count is 0.
    val maxV = (r.courseDist.maxOfOrNull { it.second } ?: 0).coerceAtLeast(1)
    var y = 550f
    // Rows start at baseline 550 and step 52px, so six rows reach 810, above the footer at 1010.
    list.forEach { (name, v) ->
        text(name, 90f, y, 26f, ivory, leftAlign = true)
        // The count is centered in a 60px column inside the right margin (570 to 630).
        text("$v", W - 120f, y, 26f, muted)
        val barW = W - 270f - 90f - 60f
        // The bar track runs from 270 to 570, 300px wide. A count of 30 against maxV 120 gives frac
        // 0.25, a 75px gold bar. A count of 0 is raised to 0.06, 18px, so it stays visible.
        val frac = (v.toFloat() / maxV).coerceIn(0.06f, 1f)
        // The full-width track is drawn first and the gold fill on top, both spanning y-22 to y-8
        // so they sit level with the row text.
        p.color = Color.parseColor("#33FFFFFF"); c.drawRoundRect(android.graphics.RectF(270f, y - 22f, 270f + barW, y - 8f), 7f, 7f, p)
        p.color = gold; c.drawRoundRect(android.graphics.RectF(270f, y - 22f, 270f + barW * frac, y - 8f), 7f, 7f, p)
        y += 52f
    }

    // 底部品牌
    text("启航题库 · 一路顺水", 0f, H - 70f, 24f, muted, center = true)
    return bmp
}

// 把报告卡片存到公共 Pictures 目录（API29+ 用 MediaStore），返回保存的相对路径
private fun saveToPictures(ctx: Context, bmp: Bitmap): String? {
    // Any exception thrown while inserting or writing is turned into null.
    return try {
        // Below API 29 nothing is written and null is returned, because RELATIVE_PATH needs
        // MediaStore on Q and later.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return null
        // Locale.US keeps the timestamp digits in ASCII whatever the device locale is.
        val name = "年度学习报告_${SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())}.png"
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, name)
            put(MediaStore.MediaColumns.MIME_TYPE, "image/png")
            put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES)
        }
        // insert creates the MediaStore row; a null URI means no entry was made.
        val uri = ctx.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: return null
        val out = ctx.contentResolver.openOutputStream(uri) ?: return null
        // use closes the stream even if compress throws; the quality of 100 has no effect on
        // lossless PNG.
        out.use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        "Pictures/$name"
    } catch (e: Exception) { null }
}

@Composable
internal fun reportScreen(nav: NavHostController) {
    ReportScreen { nav.popBackStack() }
}
