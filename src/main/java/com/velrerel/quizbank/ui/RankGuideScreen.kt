/*
 * Draws a rank-selection screen in Compose and the vector rank insignia it shows. The Canvas
 * helpers take a design laid out on a 24×24 grid and place it with an origin and a scale factor s,
 * so the anchor and propeller icons and the layered epaulette board can be drawn at any size.
 * Epaulette wraps that drawing in a Canvas, and RankBadge and RoleCard embed it. RankGuideScreen
 * keeps the chosen department in remembered state and lists that department's ranks from RankData
 * two per row. Tapping an available rank saves its name with RankPrefs and then calls onDone;
 * tapping any other rank only shows a toast. rankScreen connects the screen to a
 * NavHostController, and rankKeywords maps a rank name to its question-bank keywords.
 */
package com.velrerel.quizbank.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velrerel.quizbank.data.ToastUtil
import kotlin.math.hypot
import kotlin.math.min

/**
 * These four colours are shared across the screen for borders, icons, text and the label shown on
 * available ranks.
 */
private val GoldBright = Color(0xFFF2DDA6)
private val GoldDeep = Color(0xFFD3AC63)
private val WarmWhite = Color(0xFFE9E3D6)
private val Jade = Color(0xFF7FC2AC)
/**
 * Because this is a function, each call builds a new vertical gradient sized to whatever area it
 * fills; it fills both the epaulette board and the department icon tile.
 */
private fun boardBrush() = Brush.verticalGradient(
    0f to Color(0xFF22313F),
    0.55f to Color(0xFF0C1624),
    1f to Color(0xFF0A1320),
)
/**
 * Fills every epaulette bar, and a new brush is made for each bar drawn.
 */
private fun barBrush() = Brush.verticalGradient(listOf(Color(0xFFF7E6BC), Color(0xFFD3AC63)))

// 职级对应的题库关键词
fun rankKeywords(rank: String): List<String> = when (rank) {
    "大副" -> listOf("大副")
    "二副" -> listOf("二副", "二/三副")
    "三副" -> listOf("三副")
    "船长" -> listOf("船长")
    "三管轮" -> listOf("三管轮")
    "二管轮" -> listOf("二管轮")
    "大管轮" -> listOf("大管轮")
    "轮机长" -> listOf("轮机长")
    "值班水手" -> listOf("水手")
    "值班机工" -> listOf("机工")
    "高级值班水手" -> listOf("水手")
    "高级值班机工" -> listOf("机工")
    else -> emptyList()
}

// ───── 肩章自绘 ─────────────────────────────────────────────────────────────
private fun DrawScope.scaledX(origin: Offset, s: Float, v: Float) = origin.x + v * s
/**
 * Together with scaledX, this maps a grid coordinate v to canvas pixels as origin plus v times s;
 * for example, with origin.y 10 and s 2, grid y 3.7 lands at pixel 17.4.
 */
private fun DrawScope.scaledY(origin: Offset, s: Float, v: Float) = origin.y + v * s

/**
 * Strokes an anchor on the grid: a ring centred at (12, 3.7) with radius 2.3, a shank from y 6 to
 * 17.2, and a crossbar at y 9.4. The stroke width is 1.7 grid units times s, so the line weight
 * scales with the icon.
 */
private fun DrawScope.drawAnchor(origin: Offset, s: Float, color: Color) {
    val sw = 1.7f * s
    drawCircle(color, 2.3f * s, Offset(scaledX(origin, s, 12f), scaledY(origin, s, 3.7f)), style = Stroke(sw))
    drawLine(color, Offset(scaledX(origin, s, 12f), scaledY(origin, s, 6f)), Offset(scaledX(origin, s, 12f), scaledY(origin, s, 17.2f)), sw, StrokeCap.Round)
    drawLine(color, Offset(scaledX(origin, s, 7.9f), scaledY(origin, s, 9.4f)), Offset(scaledX(origin, s, 16.1f), scaledY(origin, s, 9.4f)), sw, StrokeCap.Round)
    // Two quadratic curves run from (6.6, 14.6) down through the bottom point (12, 20.2) and back
    // up to (17.4, 14.6), forming the curved arms; the two lines after this add flukes that angle
    // outward from each end.
    val arch = Path().apply {
        moveTo(scaledX(origin, s, 6.6f), scaledY(origin, s, 14.6f))
        quadraticBezierTo(scaledX(origin, s, 6.6f), scaledY(origin, s, 20.2f), scaledX(origin, s, 12f), scaledY(origin, s, 20.2f))
        quadraticBezierTo(scaledX(origin, s, 17.4f), scaledY(origin, s, 20.2f), scaledX(origin, s, 17.4f), scaledY(origin, s, 14.6f))
    }
    drawPath(arch, color, style = Stroke(width = sw, cap = StrokeCap.Round))
    drawLine(color, Offset(scaledX(origin, s, 6.6f), scaledY(origin, s, 14.6f)), Offset(scaledX(origin, s, 4.3f), scaledY(origin, s, 17f)), sw, StrokeCap.Round)
    drawLine(color, Offset(scaledX(origin, s, 17.4f), scaledY(origin, s, 14.6f)), Offset(scaledX(origin, s, 19.7f), scaledY(origin, s, 17f)), sw, StrokeCap.Round)
}

/**
 * Fills a hub of radius 2.8 at the grid centre (12, 12), then draws the same blade shape three
 * times, rotated 0, 120 and 240 degrees about that centre.
 */
private fun DrawScope.drawPropeller(origin: Offset, s: Float, color: Color) {
    drawCircle(color, 2.8f * s, Offset(scaledX(origin, s, 12f), scaledY(origin, s, 12f)))
    repeat(3) { i ->
        val angle = i * 120f
        val pivot = Offset(scaledX(origin, s, 12f), scaledY(origin, s, 12f))
        // withTransform applies the rotation only inside its block, so each blade is rotated from
        // the untransformed canvas and the angles do not add up across iterations.
        withTransform({
            rotate(angle, pivot = pivot)
        }) {
            drawPath(bladePath(origin, s), color)
        }
    }
}

/**
 * Builds a closed blade that is symmetric about x = 12. It starts at (12, 9.2) just above the hub,
 * curves out to a rounded tip between y 1.4 and 2.0, and returns to the start. A new Path is built
 * on every call.
 */
private fun DrawScope.bladePath(origin: Offset, s: Float): Path = Path().apply {
    moveTo(scaledX(origin, s, 12f), scaledY(origin, s, 9.2f))
    cubicTo(
        scaledX(origin, s, 9.2f), scaledY(origin, s, 7.8f),
        scaledX(origin, s, 8.6f), scaledY(origin, s, 3.2f),
        scaledX(origin, s, 10.4f), scaledY(origin, s, 2.0f),
    )
    cubicTo(
        scaledX(origin, s, 11.4f), scaledY(origin, s, 1.4f),
        scaledX(origin, s, 12.6f), scaledY(origin, s, 1.4f),
        scaledX(origin, s, 13.6f), scaledY(origin, s, 2.0f),
    )
    cubicTo(
        scaledX(origin, s, 15.4f), scaledY(origin, s, 3.2f),
        scaledX(origin, s, 14.8f), scaledY(origin, s, 7.8f),
        scaledX(origin, s, 12f), scaledY(origin, s, 9.2f),
    )
    close()
}

// 图标按 24×24 网格缩放，并在画布中居中
private fun DrawScope.drawRankIcon(dept: RankDept, color: Color) {
    // s fits the 24-unit grid into the shorter side, and the origin centres the leftover space;
    // for example, a 40×30 canvas gives s 1.25, a 30×30 grid, and an origin of (5, 0).
    val s = min(size.width, size.height) / 24f
    val origin = Offset((size.width - 24f * s) / 2f, (size.height - 24f * s) / 2f)
    when (dept) {
        RankDept.DECK -> drawAnchor(origin, s, color)
        RankDept.ENGINE -> drawPropeller(origin, s, color)
    }
}

/**
 * Draws in layers from back to front: the rounded board, a translucent outline, a faint highlight
 * line, and then a centred vertical stack of the icon and the bars. The corner radius and stroke
 * widths are fractions of the width, so the proportions stay the same at any size.
 */
private fun DrawScope.epaulette(dept: RankDept, bars: Int, color: Color) {
    val w = size.width
    val h = size.height
    val radius = w * .16f
    drawRoundRect(boardBrush(), Offset.Zero, Size(w, h), CornerRadius(radius, radius))

    // 金色描边与顶部高光线
    drawRoundRect(GoldBright.copy(alpha = .55f), Offset.Zero, Size(w, h), CornerRadius(radius, radius), style = Stroke(w * .045f))
    drawLine(Color.White.copy(alpha = .08f), Offset(w * .22f, h * .07f), Offset(w * .78f, h * .07f), w * .03f)

    val icon = w * .48f
    val bar = w * .60f
    val barH = h * .065f
    val gap = h * .05f
    val msg = h * .10f
    // The stack height is icon + msg + bars·barH + (bars−1)·gap. For a 23×31 board with 2 bars
    // this gives 11.04 + 3.1 + 4.03 + 1.55 = 19.72, so iconTop = (31 − 19.72) / 2 = 5.64.
    val stack = icon + msg + (bars * barH + (bars - 1) * gap)
    val iconTop = (h - stack) / 2f
    // s maps the 24-unit grid onto an icon box of side icon, and iconLeft centres that box
    // horizontally. The icon helpers are called with this origin directly, because here the icon
    // box is smaller than the canvas.
    val s = icon / 24f
    val iconLeft = (w - icon) / 2f
    // Every department other than DECK gets the propeller.
    if (dept == RankDept.DECK) {
        drawAnchor(Offset(iconLeft, iconTop), s, color)
    } else {
        drawPropeller(Offset(iconLeft, iconTop), s, color)
    }
    // The bars start below the icon plus the msg gap. Bar i is shifted down by i·(barH + gap) and
    // centred horizontally, and a corner radius of half the bar height gives each bar fully
    // rounded ends.
    val barTop = iconTop + icon + msg
    repeat(bars) { i ->
        drawRoundRect(barBrush(), Offset(w / 2f - bar / 2f, barTop + i * (barH + gap)), Size(bar, barH), CornerRadius(barH / 2f, barH / 2f))
    }
}

/**
 * The Canvas gets its size only from modifier, so callers pass an explicit size, as every call in
 * this file does.
 */
@Composable
fun Epaulette(dept: RankDept, bars: Int, modifier: Modifier = Modifier, color: Color = GoldBright) {
    Canvas(modifier) {
        epaulette(dept, bars, color)
    }
}

/**
 * When RankData.find returns null, the badge falls back to the deck icon with zero bars but still
 * shows the given rank text; tapping it runs onClick.
 */
@Composable
fun RankBadge(rank: String, onClick: () -> Unit) {
    val info = RankData.find(rank)
    val dept = info?.dept ?: RankDept.DECK
    val bars = info?.bars ?: 0
    Row(
        Modifier
            .clip(RoundedCornerShape(12.dp))
            .background(MaterialTheme.colorScheme.surface)
            .border(1.dp, GoldDeep.copy(alpha = .35f), RoundedCornerShape(12.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Epaulette(dept = dept, bars = bars, modifier = Modifier.size(23.dp, 31.dp))
        Spacer(Modifier.width(7.dp))
        Column {
            Text(rank, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, color = MaterialTheme.colorScheme.onSurface)
            Text("▾", fontSize = 10.sp, lineHeight = 8.sp, color = GoldDeep)
        }
    }
}

// 夜空径向渐变背景
private fun Modifier.guideNight(): Modifier = drawBehind {
    // The radial centre sits above the top edge, at 8% of the height, and the radius equals the
    // diagonal so the gradient reaches every corner; a 400×800 area gives a radius of about 894.4.
    // drawBehind paints this before the content.
    drawRect(
        Brush.radialGradient(
            0f to Color(0xFF1B3A58),
            .45f to Color(0xFF0C1A2C),
            1f to Color(0xFF060D16),
            center = Offset(size.width * .5f, -size.height * .08f),
            radius = hypot(size.width.toDouble(), size.height.toDouble()).toFloat(),
        ),
    )
}

/**
 * 启航职级选择页：先选甲板部或轮机部，再选职级。
 * 可用职级会保存后回调 onDone，其余职级只提示一条 Toast。
 * onBack 为空时不显示返回按钮。
 */
@Composable
fun RankGuideScreen(onDone: () -> Unit, onBack: (() -> Unit)? = null) {
    // The context is used both for saving the rank and for showing the toast.
    val ctx = LocalContext.current
    // The department starts at DECK and survives recomposition through remember; switching the
    // department recomposes and swaps the list below.
    var dept by remember { mutableStateOf(RankDept.DECK) }
    val list = if (dept == RankDept.DECK) RankData.deck else RankData.engine
    Box(
        Modifier
            .fillMaxSize()
            .guideNight(),
    ) {
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The header row has a fixed 48dp height, so the title stays in the same place whether
            // or not the back button is shown.
            Box(Modifier.fillMaxWidth().padding(top = 8.dp).height(48.dp)) {
                if (onBack != null) IconButton(onClick = onBack, modifier = Modifier.align(Alignment.CenterStart)) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, null, tint = WarmWhite)
                }
            }
            Spacer(Modifier.height(22.dp))
            Text("启航", fontSize = 30.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Serif, letterSpacing = 6.sp, color = GoldBright)
            Spacer(Modifier.height(8.dp))
            Text("海船船员适任考试", fontSize = 11.sp, letterSpacing = 2.4.sp, color = WarmWhite.copy(alpha = .40f))
            Spacer(Modifier.height(32.dp))

            Text("先定职级，再起锚", fontSize = 19.sp, fontWeight = FontWeight.SemiBold, fontFamily = FontFamily.Serif, letterSpacing = 1.5.sp, color = WarmWhite)
            Spacer(Modifier.height(6.dp))
            Text(buildAnnotatedString {
                append("甲板还是轮机？选定后 ")
                withStyle(SpanStyle(color = GoldBright)) { append("题库按你的职级就位") }
            }, fontSize = 12.sp, color = WarmWhite.copy(alpha = .50f))

            Spacer(Modifier.height(24.dp))
            // Equal weights give the two department cards the same width; each click sets the
            // shared dept state.
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(11.dp), verticalAlignment = Alignment.Top) {
                DeptPick(RankDept.DECK, dept == RankDept.DECK, Modifier.weight(1f)) { dept = RankDept.DECK }
                DeptPick(RankDept.ENGINE, dept == RankDept.ENGINE, Modifier.weight(1f)) { dept = RankDept.ENGINE }
            }

            Spacer(Modifier.height(16.dp))
            // Ranks are laid out two per row; for example, five ranks give rows of 2, 2 and 1.
            list.chunked(2).forEach { row ->
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(9.dp), verticalAlignment = Alignment.Top) {
                    row.forEach { rank ->
                        RoleCard(rank, Modifier.weight(1f)) {
                            // The rank name is saved before onDone runs, so it is already stored
                            // by the time the callback navigates away.
                            if (rank.available) {
                                RankPrefs.save(ctx, rank.name)
                                onDone()
                            } else ToastUtil.show(ctx, "这条路对应更高等级，先攒够航龄再来")
                        }
                    }
                    // A lone card in the last row is paired with an equal-weight spacer, so it
                    // keeps half the width instead of stretching across the row.
                    if (row.size == 1) Spacer(Modifier.weight(1f))
                }
                Spacer(Modifier.height(9.dp))
            }

            Spacer(Modifier.height(14.dp))
            Text("锚 = 甲板部　螺旋桨 = 轮机部　杠越多职级越高", fontSize = 10.sp, color = WarmWhite.copy(alpha = .35f), textAlign = TextAlign.Center)
            Text("支持级（水手/机工）无杠 · 目前只有「三副」题库已就位", modifier = Modifier.padding(top = 2.dp), fontSize = 10.sp, color = WarmWhite.copy(alpha = .35f), textAlign = TextAlign.Center)
            Spacer(Modifier.height(28.dp))
        }
    }
}

@Composable
private fun DeptPick(dept: RankDept, selected: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    Column(
        modifier
            .clip(RoundedCornerShape(15.dp))
            .background(if (selected) Brush.linearGradient(listOf(GoldBright.copy(alpha = .18f), GoldBright.copy(alpha = .03f))) else SolidColor(Color(0x990C1826)))
            .border(1.5.dp, if (selected) GoldDeep else GoldDeep.copy(alpha = .25f), RoundedCornerShape(15.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 17.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The icon tile reuses the board gradient. The 23dp Canvas sits centred in the 46dp box,
        // and drawRankIcon centres the 24-unit grid inside that Canvas.
        Box(Modifier.size(46.dp).clip(RoundedCornerShape(11.dp)).background(boardBrush()).border(1.dp, GoldBright.copy(alpha = .5f), RoundedCornerShape(11.dp)), contentAlignment = Alignment.Center) {
            Canvas(Modifier.size(23.dp)) { drawRankIcon(dept, GoldBright) }
        }
        Spacer(Modifier.height(9.dp))
        Text(dept.cn, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, color = WarmWhite)
        Text(dept.hint, fontSize = 10.sp, color = if (selected) GoldBright else WarmWhite.copy(alpha = .45f))
    }
}

@Composable
private fun RoleCard(rank: Rank, modifier: Modifier = Modifier, onClick: () -> Unit) {
    Row(
        modifier
            .clip(RoundedCornerShape(12.dp))
            .background(if (rank.available) Brush.linearGradient(listOf(GoldBright.copy(alpha = .18f), GoldBright.copy(alpha = .04f))) else SolidColor(Color(0x990C1826)))
            .border(1.5.dp, if (rank.available) GoldDeep else GoldDeep.copy(alpha = .18f), RoundedCornerShape(12.dp))
            .clickable(onClick = onClick)
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Epaulette(rank.dept, rank.bars, Modifier.size(23.dp, 30.dp))
        Spacer(Modifier.width(10.dp))
        Column {
            Text(rank.name, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, color = WarmWhite)
            Text(
                if (rank.available) "${rank.level} · 已就位" else "${rank.level} · 题库建设中",
                fontSize = 10.sp,
                color = if (rank.available) Jade else WarmWhite.copy(alpha = .45f),
            )
        }
    }
}

/**
 * onDone navigates to "home" and pops everything up to and including the graph root, so Back
 * cannot return to this screen. onBack is offered only when there is a previous entry; it ends
 * with Unit so the lambda returns Unit rather than popBackStack's Boolean.
 */
@Composable
internal fun rankScreen(nav: NavHostController) = RankGuideScreen(
    onDone = { nav.navigate("home") { popUpTo(nav.graph.id) { inclusive = true } } },
    onBack = if (nav.previousBackStackEntry != null) ({ nav.popBackStack(); Unit }) else null,
)
