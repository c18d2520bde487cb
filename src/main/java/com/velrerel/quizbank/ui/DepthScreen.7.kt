package com.velrerel.quizbank.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velrerel.quizbank.domain.JudgementLine
import com.velrerel.quizbank.ui.components.cinnabar
import com.velrerel.quizbank.ui.components.cinnabarCirclePaths
import com.velrerel.quizbank.ui.components.strokeMark
import com.velrerel.quizbank.ui.theme.QuizColors

// Part of the depth screen's composables: it shows a judgement verse with its
// source and gloss, and a rope-style progress bar that marks right and wrong answers.
// Members used here and declared elsewhere in the file:
//   @Composable private fun getGoldDim(): Long
//   @Composable private fun getInk(): Long
//   @Composable private fun getInkDim(): Long
//   @Composable private fun getInkFainter(): Long
@Composable
private fun JudgeVerse(line: JudgementLine?) {
    // A missing or blank verse hides the whole block, even when source or gloss have text.
    if (line == null || line.text.isBlank()) return
    Column(
        modifier = Modifier.fillMaxWidth().padding(top = 10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // 诗句居中排列
        Text(
            text = line.text,
            color = getInk(),
            fontSize = 20.sp,
            fontFamily = FontFamily.Serif,
            letterSpacing = 4.sp,
            textAlign = TextAlign.Center,
            lineHeight = 38.sp,
        )
        if (line.source.isNotBlank()) {
            Text(
                text = line.source,
                color = getGoldDim(),
                fontSize = 11.sp,
                letterSpacing = 2.sp,
                modifier = Modifier.padding(top = 7.dp),
            )
        }
        if (line.gloss.isNotBlank()) {
            Text(
                text = line.gloss,
                color = getInkFainter(),
                fontSize = 11.sp,
                textAlign = TextAlign.Center,
                lineHeight = 20.sp,
                modifier = Modifier.padding(top = 8.dp, start = 8.dp, end = 8.dp),
            )
        }
    }
}

/**
 * 在途之绳：绳身走到已答之结——答对横一道墨索，答错落一枚朱砂印，未答留虚结；绳端悬一小铃。
 */
@Composable
private fun RopeProgress(marks: List<Boolean?>, height: Dp, seed: Int = 0) {
    val gallop = MaterialTheme.colorScheme.primary
    // Drawing reads from this copy taken at composition time rather than from the passed list.
    val snapshot = marks.toList()
    val total = 15
    // Counts every non-null mark wherever it sits, not a leading run, and caps it at 15, so the
    // rope length reflects how many were answered rather than their positions.
    val answered = snapshot.count { it != null }.coerceIn(0, total)
    Box(modifier = Modifier.fillMaxWidth().height(height), contentAlignment = Alignment.TopCenter) {
        Canvas(modifier = Modifier.fillMaxWidth().height(height)) {
            val w = size.width
            val h = size.height
            val cx = w / 2f
            val ropeTop = h * 0.14f
            val ropeBot = h * 0.95f
            // Spreads 15 knots evenly from 14% to 95% of the height; with h = 300 that is 42 to
            // 285, one knot every 243 / 14 ≈ 17.4 px.
            val interval = (ropeBot - ropeTop) / (total - 1)
            // 上下横梁
            drawLine(gallop.copy(alpha = 0.32f), Offset(cx - 40f, ropeTop - 4f), Offset(cx + 40f, ropeTop - 4f), strokeWidth = 1f)
            drawLine(gallop.copy(alpha = 0.14f), Offset(cx - 30f, ropeTop + 2f), Offset(cx + 30f, ropeTop + 2f), strokeWidth = 1f)
            drawLine(gallop.copy(alpha = 0.24f), Offset(0f, ropeBot + 12f), Offset(w, ropeBot + 12f), strokeWidth = 1f)
            // 绳身只走到已答处
            val ropeEnd = ropeTop + (answered - 1) * interval
            // With nothing answered, ropeEnd would sit one interval above ropeTop, so only a short
            // 8 px stub is drawn and the bell below is skipped.
            if (answered > 0) {
                drawLine(
                    gallop.copy(alpha = 0.85f),
                    Offset(cx, ropeTop),
                    Offset(cx, ropeEnd),
                    strokeWidth = 1.8f,
                )
            } else {
                drawLine(
                    gallop.copy(alpha = 0.85f),
                    Offset(cx, ropeTop),
                    Offset(cx, ropeTop - 8f),
                    strokeWidth = 1.8f,
                )
            }
            // 每一答：对——墨横索；错——短细线 + 一枚朱砂印；未答——短细线
            var wrongSeq = 0
            repeat(total) { i ->
                val y = ropeTop + i * interval
                // Marks shorter than 15 leave the remaining knots as unanswered, and entries past
                // index 14 are never drawn.
                val mark = snapshot.getOrNull(i)
                when (mark) {
                    true -> {
                        // 答对的一结——墨横索
                        drawLine(QuizColors.right, Offset(cx - 18f, y), Offset(cx + 18f, y), strokeWidth = 2.4f)
                    }
                    false -> {
                        // 走远的绳段
                        drawLine(gallop.copy(alpha = 0.6f), Offset(cx - 12f, y), Offset(cx + 12f, y), strokeWidth = 1.3f)
                        // 落一枚朱砂印
                        val sz = 18.dp.toPx()
                        strokeMark(
                            this,
                            cinnabarCirclePaths[Math.floorMod(seed + wrongSeq, cinnabarCirclePaths.size)],
                            sz,
                            cx,
                            y,
                            cinnabar,
                            1.2.dp.toPx(),
                            1.0f,
                        )
                        // Advances only on wrong answers, so right answers in between do not
                        // change which seal shape comes next.
                        wrongSeq++
                    }
                    else -> {
                        // 待答——一些虚墨结记
                        drawLine(gallop.copy(alpha = 0.6f), Offset(cx - 12f, y), Offset(cx + 12f, y), strokeWidth = 1.3f)
                    }
                }
            }
            // 绳端——小铃铛
            if (answered > 0) {
                val tipY = ropeEnd
                // The bell hangs from the rope tip as a 36 px wide, 34 px tall triangle with a
                // clapper 4 px below it, sized in raw pixels rather than dp.
                val bell = Path().apply {
                    moveTo(cx, tipY)
                    lineTo(cx - 18f, tipY + 34f)
                    lineTo(cx + 18f, tipY + 34f)
                    close()
                }
                drawPath(bell, gallop)
                drawCircle(gallop, radius = 4.5f, center = Offset(cx, tipY + 38f))
            }
        }
        // 计数小注：已答/总题
        Text(
            text = "$answered / $total",
            color = getInkDim(),
            fontSize = 11.sp,
            modifier = Modifier.padding(top = 8.dp),
        )
    }
}
