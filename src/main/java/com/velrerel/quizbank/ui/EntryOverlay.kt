/*
 * Plays a 2.3-second full-screen intro for a course. EntryOverlay maps the course name to one of
 * six animation types and drives a single linear progress value from 0 to 1. It passes that value
 * to the matching stage composable on every frame. Each stage derives all of its timing from this
 * one number, usually through seg, which turns a start and a duration (both fractions of 2300 ms)
 * into a local 0..1 ramp, often shaped by easeOut. Canvas stages scale a fixed design box by a
 * unitPx factor, and a caption fades in over whichever stage is showing.
 */
package com.velrerel.quizbank.ui

import android.graphics.Paint
import android.graphics.Typeface
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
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
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin

// ═══════════════════════════════════════════════════════════════════════════
//  入场动画 EntryOverlay —— 每门科目一段专属的转场动画，底色为深海夜径向渐变。
//
//  六科对应：航海学=罗经花；结构与货运=载重线；航海英语=港名；避碰=号灯；
//  管理=交接班报告盖章；听力与会话=声波。
//
//  图形全部以 Canvas / 文本绘制，不引入图片资源；末行注明辞文出处。
//  点触任意处即跳过。
// ═══════════════════════════════════════════════════════════════════════════

private val GoldBright  = Color(0xFFF2DDA6)
private val GoldDeep    = Color(0xFFD3AC63)
private val Jade        = Color(0xFF7FC2AC)   // 岸翠
private val WarmWhite   = Color(0xFFE9E3D6)
private val LampRed     = Color(0xFFE8544A)
private val LampGreen   = Color(0xFF3BA37A)
// 交接班报告的纸色（仅 HandoverStage 使用）
private val PaperCream   = Color(0xFFF5F1E8)
private val InkDark      = Color(0xFF1E2328)
private val OrangeSoft   = Color(0xFFE8A87C)
private val WrongRose    = Color(0xFFD98B7C)
// 印章朱砂（仅 HandoverStage 使用）
private val CinnabarSeal = Color(0xFF9C3A2D)

/**
 * Paints behind the content, so whatever the modifier is applied to is drawn on top of this
 * gradient.
 */
fun Modifier.deepSeaNight(): Modifier = this.drawBehind {
    // The gradient centre sits 8% of the height above the top edge and its radius equals the
    // diagonal, so the brightest stop is just off-screen and the last stop lies past the far
    // corners; on a 1080×2340 area the radius is about 2577 px.
    drawRect(
        Brush.radialGradient(
            0.0f to Color(0xFF1B3A58), 0.45f to Color(0xFF0C1A2C), 1.0f to Color(0xFF060D16),
            center = Offset(size.width * 0.5f, -size.height * 0.08f),
            radius = hypot(size.width, size.height),
        ),
    )
}

/** 由科目名映射到一段专属动画。 */
fun subjectOf(courseName: String): SubjectAnim = when (courseName) {
    "航海学"              -> SubjectAnim.ROSE
    "船舶结构与货运"      -> SubjectAnim.PLIMSOLL
    "航海英语"            -> SubjectAnim.PORT
    "船舶操纵与避碰"      -> SubjectAnim.LIGHTS
    "船舶管理"            -> SubjectAnim.HANDOVER
    "航海英语听力与会话"  -> SubjectAnim.WAVE
    else -> when {
        "听力" in courseName || "会话" in courseName -> SubjectAnim.WAVE
        "英语" in courseName -> SubjectAnim.PORT
        "结构与货运" in courseName -> SubjectAnim.PLIMSOLL
        "避碰" in courseName -> SubjectAnim.LIGHTS
        "管理" in courseName -> SubjectAnim.HANDOVER
        else -> SubjectAnim.ROSE
    }
}

/**
 * Each SubjectAnim value gets a verse and a source line; EntryOverlay shows the verse, then the
 * source prefixed with a dash.
 */
private fun captionOf(s: SubjectAnim): Caption = when (s) {
    SubjectAnim.ROSE      -> Caption("定得住位，才走得远", "原创 · 航海学 · 定位方法")
    SubjectAnim.PLIMSOLL  -> Caption("那个圆环是海画的，不是船东画的", "原创 · 结构与货运 · 载重线与干舷")
    SubjectAnim.PORT      -> Caption("海图上的名字，要念得出来", "原创 · 航海英语 · 港口与地名")
    SubjectAnim.LIGHTS    -> Caption("左右分明，各自安好", "原创 · 避碰 · 号灯")
    SubjectAnim.HANDOVER  -> Caption("交得清，才接得稳", "原创 · 船舶管理 · 交接班")
    SubjectAnim.WAVE      -> Caption("听得分明，才答得准", "原创 · 听力与会话 · 声波")
}

/**
 * Tapping anywhere or reaching the end of the run calls onDone, and the shared finished flag makes
 * whichever happens first the only call.
 */
@Composable
fun EntryOverlay(courseName: String, onDone: () -> Unit) {
    // subjectOf checks exact names first, then substrings in a fixed order with
    // listening/conversation before English, so a name containing both 英语 and 会话 resolves to WAVE;
    // anything unmatched, including an empty name, falls back to ROSE.
    val anim = remember(courseName) { subjectOf(courseName) }
    // Remembered without a key, so the same Animatable survives a course change; the effect below
    // snaps it back to 0 instead.
    val progress = remember { Animatable(0f) }
    // Nothing resets this flag, so once it is set no later completion or tap in this composition
    // calls onDone again.
    val finished = remember { mutableStateOf(false) }
    // Keyed on the animation type, so a new course name that maps to the same type does not
    // restart the run.
    LaunchedEffect(anim) {
        progress.snapTo(0f)
        // Each stage's timings are fractions of these 2300 ms; for example, 120/2300 ≈ 0.052 is
        // the moment the red lamp lights.
        progress.animateTo(1f, tween(2300, easing = LinearEasing))
        // Reached only when the animation completes; if the effect is cancelled first, animateTo
        // throws a cancellation exception and this line is skipped.
        if (!finished.value) { finished.value = true; onDone() }
    }
    Box(
        modifier = Modifier
            .fillMaxSize()
            .deepSeaNight()
            .pointerInput(Unit) { detectTapGestures(onTap = { if (!finished.value) { finished.value = true; onDone() } }) },
    ) {
        // Reading progress.value here makes the Box content recompose on each animation frame,
        // which is how every stage receives its new progress.
        val p = progress.value
        when (anim) {
            SubjectAnim.ROSE     -> RoseStage(p, Modifier.fillMaxSize())
            SubjectAnim.PLIMSOLL -> PlimsollStage(p, Modifier.fillMaxSize())
            SubjectAnim.PORT     -> PortStage(p, Modifier.fillMaxSize())
            SubjectAnim.LIGHTS   -> LightsStage(p, Modifier.fillMaxSize())
            SubjectAnim.HANDOVER -> HandoverStage(p, Modifier.fillMaxSize())
            SubjectAnim.WAVE     -> WaveStage(p, Modifier.fillMaxSize())
        }
        val cap = captionOf(anim)
        // The caption fades in from p = 0.55 to 0.80, about 1265 ms to 1840 ms; at p = 0.6 it is
        // (0.6 − 0.55) / 0.25 = 0.2.
        val capAlpha = seg(p, 0.55f, 0.25f)
        Column(
            modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 72.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                cap.verse, color = WarmWhite.copy(alpha = capAlpha * 0.92f),
                fontSize = 15.sp, fontFamily = FontFamily.Serif, letterSpacing = 2.sp,
            )
            // Uses the same fade as the verse but peaks at 0.32, so the source stays fainter than
            // the verse, which peaks at 0.92.
            Text("—— ${cap.source}", color = WarmWhite.copy(alpha = capAlpha * 0.32f),
                fontSize = 10.sp, fontFamily = FontFamily.Serif, modifier = Modifier.padding(top = 6.dp))
        }
        // Sits 30 dp from the bottom, under the caption column at 72 dp, and shows at a fixed
        // alpha from the first frame.
        Text(
            "轻触任意处 · 跳过", color = WarmWhite.copy(alpha = 0.42f),
            fontSize = 10.5.sp, letterSpacing = 2.sp,
            modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 30.dp),
        )
    }
}

/**
 * Cubic ease-out on a clamped input, fast at first and slow at the end; t = 0.5 gives 1 − 0.5³ =
 * 0.875.
 */
private fun easeOut(t: Float) = 1f - (1f - t.coerceIn(0f, 1f)).let { it * it * it }
/**
 * Before start the result stays 0 and after start + dur it stays 1; seg(0.3, 0.2, 0.4) = 0.25.
 */
private fun seg(p: Float, start: Float, dur: Float) = ((p - start) / dur).coerceIn(0f, 1f)

// ── 标签绘制 ──
private fun DrawScope.drawLabel(
    text: String, cx: Float, cy: Float, textSizePx: Float, color: Color,
    align: Paint.Align, mono: Boolean = true,
) {
    // A new Paint is built per call, so colour, size and alignment never carry over between
    // labels; callers invoke it inside draw blocks on every frame.
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.color = color.toArgb()
        this.textSize = textSizePx
        this.textAlign = align
        typeface = Typeface.create(if (mono) "monospace" else "sans-serif", Typeface.NORMAL)
    }
    // Drawn through the platform canvas, so textSizePx is in raw pixels and cy is the text
    // baseline, with cx read as the left, centre or right edge according to align.
    drawContext.canvas.nativeCanvas.drawText(text, cx, cy, paint)
}

// ════════════════════════════════════════════════════════════════════
//  航海学 · 定位 —— 十六分罗经花从中心徐徐展开
// ════════════════════════════════════════════════════════════════════
@Composable
private fun RoseStage(progress: Float, modifier: Modifier) {
    // Sixteen spokes grow one after another, then a ring traces around them, then eight labels
    // fade in, all in a 300-unit design box centred at 42% of the height.
    Canvas(modifier) {
        // The 320-wide bound leaves room for labels at radius 138; on a 1080×2340 canvas,
        // min(1080/320, 0.55·2340/300) = min(3.375, 4.29) = 3.375 px per unit.
        val unitPx = minOf(size.width / 320f, (size.height * 0.55f) / 300f)
        val cx = size.width / 2f
        val cy = size.height * 0.42f
        // 几何坐标以 (150,150) 为中心，换算到画布
        fun toCanvas(x: Float, y: Float) = Offset(cx + (x - 150f) * unitPx, cy + (y - 150f) * unitPx)
        // 16 根辐，由短渐展
        for (i in 0 until 16) {
            // i = 0 points straight up (−90°, since screen y grows downward), and each step turns
            // 22.5° clockwise.
            val a = i * PI.toFloat() / 8f - PI.toFloat() / 2f
            // Even indices are the eight cardinal and intercardinal points, which get longer,
            // wider and brighter spokes.
            val major = i % 2 == 0
            val len = if (major) 118f else 68f
            val leftHalf = if (major) 8f else 5.5f
            // backLen is measured in the same direction as the tip, so it marks a point on the
            // spoke's own axis rather than behind the centre.
            val backLen = if (major) 58f else 32f
            // Spokes start 74 ms apart from 160 ms, so spoke 15 starts at 1270 ms (≈0.552).
            val spokeStart = (160 + i * 74) / 2300f
            // 0.19130434 is 440/2300, so each spoke grows over 440 ms and the last one finishes at
            // 1710 ms.
            val t = easeOut(seg(progress, spokeStart, 0.19130434f))
            if (t > 0f) {
                // 按进度 t 自中心缩放
                fun sx(x: Float) = cx + (x - 150f) * unitPx * t
                fun sy(y: Float) = cy + (y - 150f) * unitPx * t
                // 三角形：尖 / 左半宽底边 / 右半宽底边 / 反向短尾，按进度缓缓长出
                val tipX = 150 + len * cos(a); val tipY = 150 + len * sin(a)
                // The two base corners lie perpendicular to the spoke, leftHalf units either side
                // of the centre.
                val ltX = 150 + leftHalf * cos(a + PI.toFloat() / 2f); val ltY = 150 + leftHalf * sin(a + PI.toFloat() / 2f)
                val rtX = 150 + leftHalf * cos(a - PI.toFloat() / 2f); val rtY = 150 + leftHalf * sin(a - PI.toFloat() / 2f)
                val tailX = 150 + backLen * cos(a); val tailY = 150 + backLen * sin(a)
                // Each half is the triangle from a base corner to the axis point to the tip; both
                // halves share the edge from the axis point to the tip, and their different fills
                // give a two-tone spoke.
                val pLeft = Path().apply { moveTo(sx(ltX), sy(ltY)); lineTo(sx(tailX), sy(tailY)); lineTo(sx(tipX), sy(tipY)); close() }
                val pRight = Path().apply { moveTo(sx(rtX), sy(rtY)); lineTo(sx(tailX), sy(tailY)); lineTo(sx(tipX), sy(tipY)); close() }
                // Minor spokes use roughly half the alpha of major ones.
                drawPath(pLeft, GoldBright.copy(alpha = if (major) 0.92f else 0.44f))
                drawPath(pRight, GoldDeep.copy(alpha = if (major) 0.58f else 0.32f))
            }
        }
        // 外圈缓绘（着色进度即圆周进度）
        val ring = easeOut(seg(progress, 0.5869565f, 0.47826087f))
        if (ring > 0f) {
            // Sweeps clockwise from the top; the box at (24, 24) with side 252 gives a circle of
            // radius 126 around the centre.
            drawArc(
                GoldDeep.copy(alpha = 0.32f), -90f, 360f * ring, false,
                topLeft = toCanvas(24f, 24f), size = Size(252f * unitPx, 252f * unitPx),
                style = Stroke(width = 1.6f * unitPx, cap = StrokeCap.Round),
            )
        }
        // 8 方位字
        listOf("N","NE","E","SE","S","SW","W","NW").forEachIndexed { i, name ->
            val a = i * PI.toFloat() / 4f - PI.toFloat() / 2f
            // Labels start 70 ms apart from 1650 ms, each fading in over 0.12 of the run (276 ms).
            val labelAlpha = seg(progress, (1650 + i * 70) / 2300f, 0.12f)
            if (labelAlpha > 0f) {
                // Radius 138 places labels just outside the ring at 126; the extra 4 units lower
                // the baseline so the text sits roughly centred on its point.
                val pos = toCanvas(150 + 138f * cos(a), 150 + 138f * sin(a) + 4f)
                drawLabel(name, pos.x, pos.y, 11f * unitPx, GoldBright.copy(alpha = labelAlpha * 0.9f), Paint.Align.CENTER)
            }
        }
        // 中心点
        drawCircle(GoldBright, radius = 5f * unitPx, center = toCanvas(150f, 150f))
    }
}

// ════════════════════════════════════════════════════════════════════
//  船舶结构 · 载重线 —— 圆环、横线、字母依次画出
// ════════════════════════════════════════════════════════════════════
@Composable
private fun PlimsollStage(progress: Float, modifier: Modifier) {
    // A ring, two horizontal lines and six lettered marks appear in that order, in a design box
    // centred on (130, 130).
    Canvas(modifier) {
        val unitPx = minOf(size.width / 300f, (size.height * 0.55f) / 260f)
        val cx = size.width / 2f
        val cy = size.height * 0.42f
        fun sx(x: Float) = cx + (x - 130f) * unitPx
        fun sy(y: Float) = cy + (y - 130f) * unitPx
        // 圆环单独缓绘（着色进度=描边进度）
        val ring = easeOut(seg(progress, 0f, 0.47826087f))
        if (ring > 0f) {
            // A box at 84 with side 92 gives a circle of radius 46 centred on (130, 130).
            drawArc(
                GoldBright, -90f, 360f * ring, false,
                topLeft = Offset(sx(84f), sy(84f)), size = Size(92f * unitPx, 92f * unitPx),
                style = Stroke(width = 1.7f * unitPx, cap = StrokeCap.Round),
            )
        }
        // 两条横线一同淡入
        val baseline = seg(progress, 0.45652175f, 0.08f)
        if (baseline > 0f) {
            // The long line passes through the circle centre at y = 130; the shorter, fainter line
            // at y = 86 sits near the top of the ring.
            drawLine(GoldBright.copy(alpha = baseline), Offset(sx(52f), sy(130f)), Offset(sx(208f), sy(130f)), strokeWidth = 1.7f * unitPx, cap = StrokeCap.Round)
            drawLine(GoldDeep.copy(alpha = baseline * 0.55f), Offset(sx(64f), sy(86f)), Offset(sx(196f), sy(86f)), strokeWidth = 1f * unitPx, cap = StrokeCap.Round)
        }
        // 各徽线 + 字母，自上而下逐条贴出（前三条在左，后三条在右）
        val marks = listOf("TF" to 100f, "F" to 112f, "T" to 122f, "S" to 130f, "W" to 142f, "WNA" to 152f)
        marks.forEachIndexed { i, pair ->
            val label = pair.first; val y = pair.second
            val onLeft = i < 3
            // Marks start 200 ms apart from 1250 ms; the last starts at 2250 ms (≈0.978) and
            // reaches only (1 − 0.978) / 0.12 ≈ 0.18 alpha by the end.
            val markAlpha = seg(progress, (1250 + i * 200) / 2300f, 0.12f)
            if (markAlpha > 0f) {
                val lineLen = 18f
                if (onLeft) {
                    // Left ticks span x 70–88, with the label right-aligned at x 62, ending 8
                    // units before the tick.
                    drawLine(GoldBright.copy(alpha = markAlpha), Offset(sx(70f), sy(y)), Offset(sx(70f + lineLen), sy(y)), strokeWidth = 1.4f * unitPx)
                    drawLabel(label, sx(58f + 4f), sy(y + 4f), 9f * unitPx, GoldBright.copy(alpha = markAlpha * 0.85f), Paint.Align.RIGHT)
                } else {
                    // Right ticks span x 172–190, with the label left-aligned at x 198, mirroring
                    // the 8-unit gap on the left.
                    drawLine(GoldBright.copy(alpha = markAlpha), Offset(sx(190f - lineLen), sy(y)), Offset(sx(190f), sy(y)), strokeWidth = 1.4f * unitPx)
                    drawLabel(label, sx(190f + 8f), sy(y + 4f), 9f * unitPx, GoldBright.copy(alpha = markAlpha * 0.85f), Paint.Align.LEFT)
                }
            }
        }
    }
}

// ════════════════════════════════════════════════════════════════════
//  航海英语 · 港口 —— 港名（英文 · 汉名）逐个切换，最后停在出发港
// ════════════════════════════════════════════════════════════════════
@Composable
private fun PortStage(progress: Float, modifier: Modifier) {
    val pool = listOf(
        "ROTTERDAM" to "鹿特丹", "SINGAPORE" to "新加坡", "PIRAEUS" to "比雷埃夫斯", "BUSAN" to "釜山",
    )
    // Each port gets 0.62 / 4 = 0.155 of the run, about 356 ms; p = 0.3 gives 0.3 / 0.62 · 4 ≈
    // 1.94, which truncates to index 1. From 0.62 on, −1 selects the fallback pair.
    val idx = if (progress < 0.62f) (progress / 0.62f * pool.size).toInt().coerceIn(0, pool.lastIndex) else -1
    val (en, zh) = if (idx >= 0) pool[idx] else ("DALIAN" to "大连")
    Box(modifier, contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A fixed 160 dp width with end alignment keeps the divider in place while names
                // of different lengths swap in.
                Text(
                    en, color = Jade.copy(alpha = 0.95f), fontSize = 21.sp,
                    fontFamily = FontFamily.Monospace, letterSpacing = 2.sp,
                    modifier = Modifier.width(160.dp), textAlign = TextAlign.End,
                )
                Spacer(Modifier.width(18.dp))
                Box(Modifier.width(1.dp).height(30.dp).background(
                    Brush.verticalGradient(listOf(Color.Transparent, GoldDeep.copy(alpha = 0.65f), Color.Transparent)),
                ))
                Text(zh, color = GoldBright.copy(alpha = 0.95f), fontSize = 24.sp,
                    fontFamily = FontFamily.Serif, letterSpacing = 2.sp,
                    modifier = Modifier.padding(start = 18.dp))
            }
            // Shown only once cycling stops, so the final port appears both in the row above and
            // in this block.
            if (idx == -1) Column(horizontalAlignment = Alignment.CenterHorizontally, modifier = Modifier.padding(top = 34.dp)) {
                Text("离你最近 · 出发港", color = WarmWhite.copy(alpha = 0.5f), fontSize = 11.sp, letterSpacing = 2.sp)
                Text("DALIAN　大连", color = Jade, fontSize = 15.sp, fontFamily = FontFamily.Monospace,
                    letterSpacing = 3.sp, modifier = Modifier.padding(top = 8.dp))
            }
        }
    }
}

// ════════════════════════════════════════════════════════════════════
//  避碰 · 号灯 —— 左红右绿两盏号灯依次亮起
// ════════════════════════════════════════════════════════════════════
@Composable
private fun LightsStage(progress: Float, modifier: Modifier) {
    Canvas(modifier) {
        val cx = size.width / 2f
        val cy = size.height * 0.42f
        // Sizes are in dp rather than unitPx, so the lamps keep the same physical size whatever
        // the canvas dimensions.
        val r = 28.dp.toPx()
        // Centres are 120 dp apart, so the outer halos of radius 2.2 × 28 = 61.6 dp overlap
        // slightly in the middle.
        val gap = 60.dp.toPx()
        val redOn = progress > 0.052173913f      // 120/2300
        val greenOn = progress > 0.15652174f     // 360/2300
        // 发光圈（先于灯芯画）
        fun lamp(cxx: Float, color: Color, on: Boolean) {
            // A lamp that is off draws nothing, so it switches on in a single frame with no fade.
            if (!on) return
            // Halos are drawn first so the solid core drawn last covers their centres.
            drawCircle(color.copy(alpha = 0.10f), radius = r * 2.2f, center = Offset(cxx, cy))
            drawCircle(color.copy(alpha = 0.18f), radius = r * 1.6f, center = Offset(cxx, cy))
            drawCircle(color, radius = r, center = Offset(cxx, cy))
        }
        lamp(cx - gap, LampRed, redOn)
        lamp(cx + gap, LampGreen, greenOn)
        // 标注
        drawLabel("左舷 · 红", cx - gap, cy - r - 16.dp.toPx(), 10.dp.toPx(), WarmWhite.copy(alpha = 0.4f),
            Paint.Align.CENTER, mono = false)
        // Text size comes from dp, so the labels ignore the system font scale; their baselines sit
        // 16 dp above the lamp tops, and they show before either lamp lights.
        drawLabel("右舷 · 绿", cx + gap, cy - r - 16.dp.toPx(), 10.dp.toPx(), WarmWhite.copy(alpha = 0.4f),
            Paint.Align.CENTER, mono = false)
    }
}

// ════════════════════════════════════════════════════════════════════
//  船舶管理 · 交接 —— 交接班报告自上而下展开，再盖章
// ════════════════════════════════════════════════════════════════════
@Composable
private fun HandoverStage(progress: Float, modifier: Modifier) {
    // The paper and the seal share this value, which runs from 115 ms to 920 ms (0.05 + 0.35 =
    // 0.40 of the run).
    val grow = easeOut(seg(progress, 0.05f, 0.35f))
    Box(modifier, contentAlignment = Alignment.Center) {
        // 报告整体 scaleY 0→1，顶缘钉住；印章随同一进度淡入
        Box(Modifier.width(286.dp), contentAlignment = Alignment.TopStart) {
            // graphicsLayer scales only the drawing, not the layout, so the column keeps its full
            // height; the seal, aligned to the bottom end of that height, therefore sits at the
            // paper's final corner while the paper is still unrolling.
            Column(
                modifier = Modifier
                    .graphicsLayer { scaleY = grow; transformOrigin = TransformOrigin(0.5f, 0f) }
                    .clip(RoundedCornerShape(6.dp))
                    .background(PaperCream)
                    .padding(horizontal = 26.dp, vertical = 24.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // fillMaxWidth is what lets TextAlign.Center centre the title across the padded
                // column.
                Text(
                    "交接班报告", color = InkDark, fontSize = 19.sp,
                    fontFamily = FontFamily.Serif, letterSpacing = 6.sp, textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth().padding(bottom = 14.dp),
                )
                listOf(
                    "交班人" to "值班驾驶员 · 张三",
                    "接班人" to "二副 · 李四",
                    "船位" to "正常航行",
                    "交接事项" to "无异常 · 航线正常",
                ).forEach { (k, v) ->
                    HandoverRow(k, v)
                }
            }
            // 印章
            Box(
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(18.dp)
                    .size(52.dp)
                    .graphicsLayer { alpha = grow; rotationZ = -6f }
                    .border(2.dp, CinnabarSeal, RoundedCornerShape(4.dp)),
                contentAlignment = Alignment.Center,
            ) { Text("启航", color = CinnabarSeal, fontSize = 15.sp, fontFamily = FontFamily.Serif, letterSpacing = 1.sp) }
        }
    }
}

/**
 * The weighted Spacer takes all the leftover width, pushing the value to the row's right edge with
 * the label on the left.
 */
@Composable
private fun HandoverRow(k: String, v: String) {
    Row(Modifier.fillMaxWidth().padding(bottom = 4.dp), verticalAlignment = Alignment.Top) {
        Text(k, color = InkDark.copy(alpha = 0.45f), fontSize = 12.5.sp)
        Spacer(Modifier.weight(1f))
        Text(v, color = InkDark.copy(alpha = 0.82f), fontSize = 12.5.sp)
    }
}

// ════════════════════════════════════════════════════════════════════
//  听力与会话 · 声纹 —— 一圈圈慢波向外铺开
// ════════════════════════════════════════════════════════════════════
@Composable
private fun WaveStage(progress: Float, modifier: Modifier) {
    // 3 圈慢波，依次延后出手；每圈自行扩大并淡出，复用进度即够（无需时钟）
    Canvas(modifier) {
        val cx = size.width / 2f
        val cy = size.height * 0.42f
        // A square 300-unit design box, fitted into the width and 55% of the height.
        val unitPx = minOf(size.width / 300f, (size.height * 0.55f) / 300f)
        val startDelay = 500f               // 每圈出手间隔（毫秒）
        for (i in 0 until 3) {
            // Milliseconds since ring i started: ring 1 begins at 500 ms and ring 2 at 1000 ms; at
            // 2300 ms ring 2 is at local 1300, so t = 0.8125.
            val local = progress * 2300f - i * startDelay
            if (local < 0f) continue
            // Each ring has its own clock, offset by i × 500 ms, and repeats every 1600 ms. For
            // ring 0 at 2000 ms, t = 0.25, giving a radius of 0.375 × 90 unitPx and alpha 0.6375.
            val t = ((local / 1600f) % 1f)
            // The radius runs from 0.1 to 1.2 of 90 units (9 to 108) over one cycle, then jumps
            // back to 9 when t wraps.
            val grow = 0.1f + t * 1.1f
            // Alpha falls to 0 as the ring reaches full size, so the jump back is invisible; the
            // stroke thins by 0.2 units per ring (1.6, 1.4, 1.2).
            drawCircle(
                Jade.copy(alpha = (1f - t) * 0.85f),
                radius  = grow * (90f * unitPx),
                center  = Offset(cx, cy),
                style   = Stroke(width = (1.6f - i * 0.2f) * unitPx),
            )
        }
        // Drawn after the rings so the solid centre dot stays on top of them.
        drawCircle(Jade, radius = 12f * unitPx, center = Offset(cx, cy))
    }
}
