/*
 * Shows every wrong question from all loaded banks as a list of knots grouped by course, beneath a
 * verse chosen from how long ago the screen was last opened. KnotScreen first makes sure Repo has
 * banks, since the entry list is built from Repo.banks and Progress.wrongIds only once loading is
 * done. The time of the last visit, kept in SharedPreferences, picks the KnotState passed to
 * JudgementRepo. Tapping a row or the bottom button only calls onStartSolve, and knotScreen turns
 * those four ids into a quiz route.
 */
package com.velrerel.quizbank.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velrerel.quizbank.data.Progress
import com.velrerel.quizbank.data.Repo
import com.velrerel.quizbank.domain.JudgementLine
import com.velrerel.quizbank.domain.JudgementRepo
import com.velrerel.quizbank.domain.KnotState
import androidx.navigation.NavHostController
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 绳上结
 *
 * 错题本 = 金线缀的结。每个结 = 一道错题，一根金线从顶向下穿排。
 * 上方悬置一签。
 */

private val Gold = Color(0xFFD3AC63)
private val GoldBright = Color(0xFFF2DDA6)
private val GoldDim = Color(0x73D3AC63)
private val GoldFaint = Color(0x2ED3AC63)
private val CeladonKnot = Color(0xFF7FB3A3) // 结环用青瓷
private val Ink = Color(0xFFE9E3D6)
private val InkDim = Color(0x8CE9E3D6)
private val InkFainter = Color(0x52E9E3D6)
private val Sea1 = Color(0xFF0A1526)
private val Sea2 = Color(0xFF050B18)
private val Sea3 = Color(0xFF020509)

/**
 * Fixes both the order of the sections and which courses get one; entries whose course is not
 * listed here still count toward the header total.
 */
private val COURSES = listOf(
    "航海学",
    "船舶操纵与避碰",
    "船舶管理",
    "船舶结构与货运",
    "航海英语",
    "航海英语听力与会话",
)

/** 路由 knot：解一个结进入该题（quiz/{bankId}/{itemId}/{src}/{srcId}）。 */
@Composable
internal fun knotScreen(nav: NavHostController) =
    KnotScreen(onBack = { nav.popBackStack() }, onStartSolve = { bankId, itemId, src, srcId -> nav.navigate("quiz/$bankId/$itemId/$src/$srcId") })

/**
 * Takes its navigation as callbacks, so the screen itself never touches the NavHostController.
 */
@Composable
fun KnotScreen(
    onBack: () -> Unit,
    onStartSolve: (bankId: String, itemId: String, src: String, srcId: String) -> Unit,
) {
    // The same context serves Repo.init and the preferences below.
    val context = LocalContext.current
    // 题库未就绪时在 IO 线程加载一次。
    var ready by remember { mutableStateOf(Repo.banks.isNotEmpty()) }
    // Keyed on Unit, so it runs once per composition; when banks were already present, ready
    // starts true and nothing loads.
    LaunchedEffect(Unit) {
        if (!ready) { withContext(Dispatchers.IO) { Repo.init(context) }; ready = true }
    }
    // Until loading finishes, only the spinner is drawn and the rest of the function is skipped.
    if (!ready) {
        Box(
            Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(Sea1, Sea2, Sea3))),
            contentAlignment = Alignment.Center,
        ) { CircularProgressIndicator(color = Gold) }
        return
    }

    // Keyed on ready, so the wrong ids are read once after loading and not again on later
    // recompositions.
    val entries = remember(ready) {
        buildList {
            // n runs across all banks rather than restarting per bank. With two wrong ids in the
            // first bank and one in the second, the indices are 0, 1 and 2, shown as 第 1 to 第 3 题.
            var n = 0
            for (b in Repo.banks) {
                for (qid in Progress.wrongIds(b.bankId)) {
                    add(KnotEntry(b.courseName, b.bankId, b.bankName, qid, n)); n++
                }
            }
        }
    }
    val sections = COURSES.map { c -> c to entries.filter { it.course == c } }.filter { it.second.isNotEmpty() }

    // —— 悬签：按上次进入时间取一签（逾七日未来则 stale），并记下本次进入 —— //
    val preferences = remember { context.getSharedPreferences("knot", android.content.Context.MODE_PRIVATE) }
    var verse by remember { mutableStateOf<JudgementLine?>(null) }
    // Reruns whenever the number of entries changes, and each run overwrites last_visit.
    LaunchedEffect(entries.size) {
        // A stored 0 means no earlier visit, and that falls through to ENTER instead of STALE.
        val lastVisit = preferences.getLong("last_visit", 0L)
        val now = System.currentTimeMillis()
        val knotState = when {
            // An empty list takes precedence, so CLEAR is chosen however long ago the last visit
            // was.
            entries.isEmpty() -> KnotState.CLEAR
            // 86,400,000 ms is one day. A visit eight days after the last one gives a gap above
            // seven days, so the state is STALE.
            lastVisit > 0L && now - lastVisit > 7 * 86_400_000L -> KnotState.STALE
            else -> KnotState.ENTER
        }
        verse = JudgementRepo.knotLine(knotState, null)
        // Written only after the state is chosen, so this visit is compared against the previous
        // one and not against itself.
        preferences.edit().putLong("last_visit", now).apply()
    }

    Box(
        Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(Sea1, Sea2, Sea3))),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(Modifier.fillMaxSize()) {
            // 顶栏
            Row(
                Modifier.fillMaxWidth().padding(start = 20.dp, end = 20.dp, top = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    Modifier.size(30.dp).clip(RoundedCornerShape(8.dp))
                        .background(Gold.copy(alpha = 0.06f)).clickable { onBack() },
                    contentAlignment = Alignment.Center,
                ) { Text("‹", color = Gold, fontSize = 17.sp) }
                Spacer(Modifier.width(10.dp))
                Text("绳上结", color = Ink, fontSize = 19.sp, fontFamily = FontFamily.Serif, letterSpacing = 3.sp)
                Spacer(Modifier.weight(1f))
                Text("${entries.size} 结", color = InkDim, fontSize = 13.sp)
            }

            LazyColumn(Modifier.weight(1f)) {
                // Until the effect sets verse, this item is null and KnotVerse draws nothing.
                item(key = "verse") { KnotVerse(verse) }

                if (entries.isEmpty()) {
                    item(key = "empty") {
                        Box(Modifier.fillMaxWidth().padding(top = 70.dp), contentAlignment = Alignment.Center) {
                            Text("结未现", color = CeladonKnot.copy(alpha = 0.5f),
                                fontSize = 13.sp, letterSpacing = 3.sp)
                        }
                    }
                } else {
                    sections.forEach { (course, list) ->
                        item(key = "sec_$course") { KnotCourseHeaderItem(course, list)(this) }
                        // Lazy-list keys must be unique, so each bankId and questionId pair may
                        // appear only once in the list.
                        items(list.size, key = { "k_${list[it].bankId}_${list[it].questionId}" }) { i ->
                            KnotRow(list[i], onStartSolve)
                        }
                    }
                }
                // Leaves blank space after the last row.
                item(key = "spacer") { Spacer(Modifier.height(96.dp)) }
            }

            // 底部：解结
            if (entries.isNotEmpty()) {
                SolveButton("解结", true) {
                    // Takes the bank of the first entry in the first section, in COURSES order. If
                    // no section exists, the click does nothing.
                    val firstBank = sections.firstOrNull()?.second?.firstOrNull()?.bankId ?: return@SolveButton
                    // Sends the literal itemId and src "wrong" with srcId "-", which knotScreen
                    // turns into quiz/{bankId}/wrong/wrong/-.
                    onStartSolve(firstBank, "wrong", "wrong", "-")
                }
            } else {
                // The button is created disabled, so this empty handler is never reached.
                SolveButton("绳上无结", false) {}
            }
            Spacer(Modifier.height(20.dp))
        }
    }
}

/**
 * Holds one course's name and entries so the header can show their count.
 */
private class KnotCourseHeaderItem(private val course: String, private val list: List<KnotEntry>) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        val s = "$course · ${list.size} 结"
        Text(text = s, modifier = Modifier.padding(start = 24.dp, top = 18.dp, bottom = 6.dp), color = InkDim, fontSize = 12.sp, letterSpacing = 2.sp)
    }
}

/** 顶部悬签；无签或签文为空时留白。 */
@Composable
internal fun KnotVerse(line: JudgementLine?) {
    // Returns before any padding is laid out, so a missing verse takes no space at all.
    if (line == null || line.text.isBlank()) return
    Column(
        Modifier.fillMaxWidth().padding(start = 28.dp, end = 28.dp, top = 20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            line.text, color = Ink, fontSize = 20.sp, fontFamily = FontFamily.Serif,
            letterSpacing = 4.sp, textAlign = TextAlign.Center, lineHeight = 36.sp,
        )
        // Gloss and source are each shown only when non-blank, and the source gets a dash prefix.
        if (line.gloss.isNotBlank()) {
            Text(
                line.gloss, modifier = Modifier.padding(top = 8.dp),
                color = InkFainter, fontSize = 11.sp, textAlign = TextAlign.Center, lineHeight = 20.sp,
            )
        }
        if (line.source.isNotBlank()) {
            Text(
                "——${line.source}", modifier = Modifier.padding(top = 6.dp),
                color = InkFainter, fontSize = 10.sp, letterSpacing = 1.sp,
            )
        }
    }
}

/** 一个结 = 一道错题；结环青瓷，干线金。 */
@Composable
internal fun KnotRow(entry: KnotEntry, onStartSolve: (String, String, String, String) -> Unit) {
    Column(Modifier.fillMaxWidth().padding(start = 24.dp, end = 20.dp)) {
        Row(
            Modifier.clickable { onStartSolve(entry.bankId, entry.questionId, "qid", entry.questionId) }.padding(vertical = 4.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Rows always draw the unfaded mark.
            KnotMark(faded = false)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(
                    "第 ${entry.index + 1} 题",
                    color = Ink, fontSize = 13.sp, lineHeight = 20.sp,
                    overflow = TextOverflow.Ellipsis, maxLines = 2,
                )
                Text(
                    entry.bankName, modifier = Modifier.padding(top = 3.dp),
                    color = InkFainter, fontSize = 10.sp, letterSpacing = 1.sp,
                )
            }
        }
    }
}

/** 一根金线穿一个青瓷结；faded 时线与环都转淡。 */
@Composable
private fun KnotMark(faded: Boolean) {
    // 金线竖穿，结为两道同心青瓷环（内环更小更淡）。
    Canvas(Modifier.size(width = 22.dp, height = 34.dp)) {
        val cx = size.width / 2f
        val lineAlpha = if (faded) 0.77f else 0.85f
        // The line runs the full canvas height at the horizontal centre, so marks in consecutive
        // rows read as one thread.
        drawLine(color = Gold.copy(alpha = lineAlpha), start = Offset(cx, 0f), end = Offset(cx, size.height), strokeWidth = 1.6f)
        val ring = if (faded) CeladonKnot.copy(alpha = 0.30f) else CeladonKnot
        // The canvas is 22 dp wide and 34 dp tall, so minDimension is the width. The outer radius
        // is 0.30 × 22 = 6.6 dp and the inner ring 0.55 of that, about 3.6 dp.
        val outerRadius = size.minDimension * 0.30f      // 外环半径
        val cy = size.height / 2f
        drawCircle(ring, radius = outerRadius, center = Offset(cx, cy), style = Stroke(width = 1.6f))
        drawCircle(ring.copy(alpha = 0.7f), radius = outerRadius * 0.55f, center = Offset(cx, cy), style = Stroke(width = 1.3f))
    }
}

@Composable
private fun SolveButton(label: String, primary: Boolean, onClick: () -> Unit) {
    Box(Modifier.fillMaxWidth().padding(horizontal = 20.dp), contentAlignment = Alignment.Center) {
        // The disabled state uses a low-alpha gold gradient, so the button stays visible but
        // muted.
        val bg = if (primary) Brush.verticalGradient(listOf(GoldBright, Gold))
            else Brush.verticalGradient(listOf(Gold.copy(alpha = 0.18f), Gold.copy(alpha = 0.12f)))
        // clickable(enabled = primary) blocks clicks on the disabled state without removing the
        // button.
        Box(
            Modifier.fillMaxWidth().height(46.dp).clip(RoundedCornerShape(12.dp)).background(bg)
                .clickable(enabled = primary) { onClick() },
            contentAlignment = Alignment.Center,
        ) {
            Text(
                label,
                color = if (primary) Color(0xFF12202E) else Gold.copy(alpha = 0.4f),
                fontSize = 15.sp, letterSpacing = 4.sp,
            )
        }
    }
}
