/*
 * Draws a thin ring expanding from RevealState.origin at the radius the caller supplies. The ring
 * thins and fades as that radius approaches a limit tied to the canvas diagonal.
 */
package com.velrerel.quizbank.ui.motion

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import kotlin.math.hypot

// 涟漪过渡的时长（ms）与缓动曲线。
const val REVEAL_MS = 300
val RevealEasing = CubicBezierEasing(0.32f, 0.72f, 0.24f, 1f)

@Composable
// 主题/背景过渡涟漪：一圈细线从 origin 扩散，线宽与透明度随半径衰减，无整屏磨砂遮罩。
internal fun RevealOverlay(state: RevealState) {
    if (!state.active || state.radius <= 0f) return
    Canvas(Modifier.fillMaxSize()) {
        val maxR = hypot(size.width, size.height) * 0.55f
        // On a 1000×2000 px canvas, maxR is about 1230. A radius of 615 gives p = 0.5, which means
        // a 2.5 dp stroke at 42.5% of the color's alpha.
        val p = (state.radius / maxR).coerceIn(0f, 1f)
        val sw = (5.dp.toPx() * (1f - p)).coerceAtLeast(1.2f)
        drawCircle(
            color = state.color.copy(alpha = state.color.alpha * (1f - p) * 0.85f),
            radius = state.radius, center = state.origin,
            style = Stroke(width = sw, cap = StrokeCap.Round),
        )
    }
}
