/*
 * Draws the mock-exam score ring. The lazy-list item reads ringAnim.value during composition and
 * passes it to ScoreRing as progress, so each animation frame recomposes and grows both the gold
 * arc and the centre score from zero together.
 */
package com.velrerel.quizbank.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velrerel.quizbank.ui.theme.QuizColors

/** 得分环，进度取自 ringAnim 的当前值 */
@Composable
internal fun LazyItemScope.MockResultScoreItem(
    score: Double,
    fullScore: Double,
    ringAnim: Animatable<Float, AnimationVector1D>,
) {
    ScoreRing(
        score,
        fullScore,
        ringAnim.value,
    )
}

/** 得分环：弧长 = 得分占比 × progress，中间是随 progress 走的分数。 */
@Composable
internal fun ScoreRing(score: Double, fullScore: Double, progress: Float) {
    // A non-positive full score gives an empty arc instead of dividing by zero. For example, 45
    // out of 60 gives frac 0.75.
    val frac = if (fullScore <= 0.0) 0f else (score / fullScore).toFloat()
    Box(Modifier.fillMaxWidth().padding(top = 24.dp), contentAlignment = Alignment.Center) {
        Canvas(Modifier.size(168.dp)) {
            val sw = 10.dp.toPx()
            // The stroke is centred on the arc path, so offsetting by half the stroke and
            // shrinking the box by a full stroke keeps the 10dp line inside the 168dp canvas.
            val box = Size(size.width - sw, size.height - sw)
            drawArc(Color.White.copy(alpha = 0.12f), 0f, 360f, false, Offset(sw / 2, sw / 2), box, style = Stroke(sw))
            // The sweep starts at -90 degrees, which is the top, and runs clockwise. With frac
            // 0.75, progress 0.5 sweeps 135 degrees and progress 1 sweeps 270 degrees.
            drawArc(QuizColors.brandGoldBright, -90f, frac * 360f * progress, false, Offset(sw / 2, sw / 2), box,
                style = Stroke(sw, cap = StrokeCap.Round))
        }
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // toInt truncates, so a score of 87.6 at full progress shows 87, and the displayed
            // full score is truncated the same way.
            Text("${(score * progress).toInt()}", color = Color.White, fontSize = 40.sp)
            Text("满分 ${fullScore.toInt()}", color = Color(0x99E8F0F8), fontSize = 11.sp)
        }
    }
}
