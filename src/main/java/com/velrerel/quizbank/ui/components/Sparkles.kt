/*
 * Draws a one-shot burst of small "+" stars on a Canvas, driven by one Animatable progress that
 * runs from 0 to 1. Each particle's angle, distance factor and size factor is generated once per
 * count from a fixed seed. A LaunchedEffect keyed on play restarts the run whenever play becomes
 * true and calls onFinished afterwards. The Canvas reads progress on every frame to place, shrink,
 * spin and fade each star.
 */
package com.velrerel.quizbank.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.unit.dp
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlin.random.Random

/**
 * 小闪光爆发：一圈细小的"+"星从中心向四周飞散并淡出。
 *
 * [play] 变为 true 时以 [durationMs] 毫秒播放一次，结束后回调 [onFinished]。
 * 采用 [Canvas] 自绘"+"星，不依赖图片资源。
 */
@Composable
fun Sparkles(
    play: Boolean,
    modifier: Modifier = Modifier,
    count: Int = 12,
    color: Color = Color(0xFFF2DDA6),
    accentColor: Color = Color(0xFFD3AC63),
    durationMs: Int = 600,
    onFinished: () -> Unit = {},
) {
    val progress = remember { Animatable(0f) }

    // 粒子参数只随粒子数量变化，不必每次 recomposition 都重算。
    val particles = remember(count) {
        // The fixed seed gives the same jitter on every play and every recomposition for a given
        // count.
        val rnd = Random(42)
        List(count) {
            // Jitter is at most ±0.225 rad around even spacing; with count 12 the spacing is about
            // 0.524 rad, so neighbours never swap order.
            val angle = (2 * PI * it / count).toFloat() + (rnd.nextFloat() - 0.5f) * 0.45f // 均匀放射 + 少量抖动
            val distScale = 0.55f + rnd.nextFloat() * 0.45f // 终点距离随机化
            val sizeScale = 0.6f + rnd.nextFloat() * 0.8f
            Triple(angle, distScale, sizeScale)
        }
    }

    // If play turns false mid-run, this coroutine is cancelled and onFinished is not called.
    LaunchedEffect(play) {
        if (play) {
            progress.snapTo(0f)
            progress.animateTo(1f, tween(durationMs, easing = LinearEasing))
            onFinished()
        }
    }

    Canvas(modifier = modifier) {
        val p = progress.value
        // Drawing is skipped at exactly 1 as well, so the stars vanish once the run ends.
        if (p <= 0f || p >= 1f) return@Canvas // 未播放时不绘制
        val cx = size.width / 2f
        val cy = size.height / 2f
        val maxDist = minOf(size.width, size.height) / 2f
        val alpha = (1f - p).coerceIn(0f, 1f)
        particles.forEachIndexed { index, (angle, distScale, sizeScale) ->
            val dist = distScale * maxDist * (0.65f * p + 0.35f)
            val x = cx + cos(angle) * dist
            val y = cy + sin(angle) * dist
            // At p = 1 each arm is 55% of its starting length.
            val arm = 1.9.dp.toPx() * sizeScale * (1f - 0.45f * p) // 随时间略缩
            val c = if (index % 3 == 0) accentColor else color // 每隔三个用强调色
            // Each star spins 2 rad over the run around its own centre.
            rotate(degrees = Math.toDegrees((angle + p * 2f).toDouble()).toFloat(), pivot = Offset(x, y)) {
                drawLine(
                    color = c.copy(alpha = alpha * 0.95f),
                    start = Offset(x - arm, y), end = Offset(x + arm, y),
                    strokeWidth = 1.1.dp.toPx(),
                )
                drawLine(
                    color = c.copy(alpha = alpha * 0.75f),
                    start = Offset(x, y - arm), end = Offset(x, y + arm),
                    strokeWidth = 1.1.dp.toPx(),
                )
            }
        }
    }
}
