/*
 * Draws hand-drawn circle and check marks on a Compose Canvas and can reveal each stroke over
 * time. Each composable picks a path variant by index, keeps an Animatable progress from 0 to 1,
 * and passes the canvas's smaller side and center to strokeMark or strokeCheck. strokeCheck splits
 * one progress value across its strokes, and strokeMark trims a parsed path to that fraction of
 * its length before drawing it scaled from the 0-100 box.
 */
package com.velrerel.quizbank.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.EaseOut
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathMeasure
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

val Cinnabar = Color(0xFF9C3A2D)
val Celadon = Color(0xFF7FC2AC)

// 手绘风格 mark 路径，坐标均在 0-100 的范围内。
val CinnabarCirclePaths = listOf(
    "M 54.6 21.2 C 56.7 22.1 64.0 23.7 67.7 26.2 C 71.4 28.8 74.6 32.5 76.8 36.4 C 79.0 40.2 81.0 44.9 81.0 49.2 C 81.0 53.6 79.1 58.3 77.0 62.3 C 74.8 66.2 71.8 70.3 68.1 72.8 C 64.4 75.4 59.4 76.7 54.8 77.4 C 50.3 78.1 45.4 78.2 41.0 77.1 C 36.6 76.0 31.8 73.9 28.6 70.9 C 25.4 68.0 23.3 63.5 21.9 59.4 C 20.4 55.2 19.4 50.5 20.0 46.2 C 20.5 42.0 22.5 37.2 25.2 33.7 C 27.9 30.2 34.4 26.5 36.2 25.1",
    "M 31.8 26.1 C 34.1 25.4 40.8 22.4 45.6 21.7 C 50.4 21.0 56.1 20.5 60.6 21.9 C 65.2 23.3 69.7 26.7 73.0 30.0 C 76.3 33.4 79.1 37.7 80.5 42.0 C 82.0 46.3 82.7 51.5 81.7 55.8 C 80.7 60.1 77.7 64.3 74.7 67.8 C 71.7 71.3 68.0 75.0 63.7 76.8 C 59.4 78.6 53.8 78.9 49.0 78.6 C 44.2 78.3 38.9 77.2 34.8 75.0 C 30.6 72.8 27.0 69.2 24.2 65.5 C 21.3 61.9 18.2 57.4 17.5 53.1 C 16.9 48.7 18.6 43.6 20.4 39.5 C 22.3 35.3 27.3 30.1 28.7 28.2",
    "M 18.1 52.4 C 18.5 50.1 18.5 43.1 20.2 38.8 C 22.0 34.6 24.9 29.9 28.7 26.8 C 32.5 23.7 38.1 21.2 43.1 20.3 C 48.2 19.4 53.9 20.3 58.9 21.4 C 64.0 22.5 69.6 24.0 73.4 26.9 C 77.3 29.9 80.6 34.7 81.9 39.0 C 83.3 43.4 82.3 48.5 81.5 53.0 C 80.7 57.5 79.9 62.5 77.2 66.2 C 74.5 70.0 69.8 73.4 65.4 75.5 C 60.9 77.6 55.5 78.7 50.5 79.0 C 45.4 79.2 39.8 78.7 35.2 77.0 C 30.5 75.3 25.4 72.2 22.5 68.6 C 19.7 65.0 18.4 59.8 17.8 55.3 C 17.2 50.7 18.8 43.8 19.0 41.5",
    "M 61.7 79.2 C 59.0 79.2 50.7 80.3 45.5 79.3 C 40.3 78.4 35.0 76.2 30.6 73.5 C 26.1 70.8 21.1 67.1 18.8 63.0 C 16.6 58.9 17.0 53.5 17.0 48.8 C 16.9 44.0 16.4 38.7 18.4 34.5 C 20.5 30.4 24.8 26.1 29.3 23.7 C 33.7 21.4 39.8 20.5 45.1 20.3 C 50.4 20.1 56.1 20.8 61.1 22.4 C 66.1 24.1 71.5 26.7 75.3 30.1 C 79.1 33.5 82.6 38.3 84.0 42.8 C 85.3 47.3 84.4 52.6 83.3 57.2 C 82.2 61.8 80.5 66.6 77.3 70.3 C 74.2 73.9 69.5 77.2 64.5 79.2 C 59.6 81.1 53.4 82.3 47.9 81.8 C 42.4 81.3 34.5 77.0 31.8 76.1"
)

/**
 * Each variant has two strokes, and the second starts exactly where the first ends, so they draw
 * as one continuous check in the same 0-100 box.
 */
val CeladonCheckPaths = listOf(
    listOf(
        "M 35.2 50.3 Q 38.5 57.4 44.5 60.5",
        "M 44.5 60.5 C 57.7 60.4 66.4 42.9 74.8 31.5"
    ),
    listOf(
        "M 36.0 50.6 Q 39.0 57.6 44.7 60.6",
        "M 44.7 60.6 C 54.1 56.1 66.0 42.3 72.6 33.4"
    ),
    listOf(
        "M 37.1 49.9 Q 39.4 56.8 44.6 59.6",
        "M 44.6 59.6 C 50.1 52.5 64.5 45.2 73.5 35.4"
    )
)

/**
 * Draws the leading progress fraction of one path, centered on (cx, cy) and fitted to a targetPx
 * square; progress above 1 draws the whole path.
 */
fun DrawScope.strokeMark(
    data: String,
    targetPx: Float,
    cx: Float,
    cy: Float,
    color: Color,
    strokePx: Float,
    progress: Float
) {
    // Zero or negative progress draws nothing.
    if (progress.coerceIn(0f, 1f) <= 0f) return

    val scale = targetPx / 100f
    // The string is parsed and measured again on each call, which is every frame while a mark
    // animates.
    val path = PathParser().parsePathString(data).toPath()
    val measure = PathMeasure().apply { setPath(path, forceClosed = false) }
    if (measure.length <= 0f) return

    val visiblePath = Path()
    // Copies the path from its start up to progress times its length into visiblePath.
    measure.getSegment(0f, measure.length * progress.coerceIn(0f, 1f), visiblePath, true)

    // 路径使用 0-100 的坐标系；先缩放到目标尺寸，stroke 宽度按比例换算，使屏幕上的笔触宽度保持为 strokePx。
    withTransform({
        // Example: targetPx 200 gives scale 2, so the origin moves to (cx - 100, cy - 100) and the
        // box center (50, 50) lands exactly on (cx, cy).
        translate(cx - 50f * scale, cy - 50f * scale)
        scale(scale, scale, Offset.Zero)
    }) {
        // Example: strokePx 4 at scale 2 is drawn as 2 box units, which the transform turns back
        // into 4 pixels.
        drawPath(
            path = visiblePath,
            color = color,
            style = Stroke(
                width = strokePx / scale,
                cap = StrokeCap.Round,
                join = StrokeJoin.Round
            )
        )
    }
}

fun DrawScope.strokeCheck(
    strokes: List<String>,
    targetPx: Float,
    cx: Float,
    cy: Float,
    color: Color,
    strokePx: Float,
    progress: Float
) {
    // 第一笔占前 35% 的进度，其余笔画占剩下的 65%。
    strokes.forEachIndexed { i, d ->
        val segProgress = when (i) {
            // At progress 0.5 the first stroke gets 0.5 / 0.35, clamped to 1, and each later
            // stroke gets 0.15 / 0.65, about 0.23. All later strokes share that one window, so
            // they would draw at the same time.
            0 -> (progress / 0.35f).coerceIn(0f, 1f)
            else -> ((progress - 0.35f) / 0.65f).coerceIn(0f, 1f)
        }
        if (segProgress > 0f) strokeMark(d, targetPx, cx, cy, color, strokePx, segProgress)
    }
}

@Composable
fun CinnabarCircle(
    modifier: Modifier = Modifier,
    index: Int = 0,
    animate: Boolean = true,
    strokeWidth: Dp = 1.6.dp,
) {
    // mod never returns a negative value here, so any index picks a variant: with four paths, -1
    // picks the last and 5 picks the second.
    val d = CinnabarCirclePaths[index.mod(CinnabarCirclePaths.size)]
    val density = LocalDensity.current
    val strokePx = with(density) { strokeWidth.toPx() }
    // Remembered so progress survives recomposition; it stays at 0 until the effect sets it.
    val progress = remember { Animatable(0f) }

    // 默认动画播完停住，不循环；animate=false 时直接画满。
    LaunchedEffect(index, animate) {
        if (!animate) {
            progress.snapTo(1f)
        } else {
            // Snapping to 0 first makes a change of index or animate replay the reveal from empty.
            progress.snapTo(0f)
            progress.animateTo(1f, tween(500, easing = EaseOut))
        }
    }

    // Reading progress.value inside the draw block makes the canvas redraw as the animation
    // advances.
    Canvas(modifier = modifier) {
        strokeMark(
            d, size.minDimension, size.width / 2, size.height / 2,
            Cinnabar, strokePx, progress.value,
        )
    }
}

@Composable
fun CeladonCheck(
    modifier: Modifier = Modifier,
    index: Int = 0,
    animate: Boolean = true,
    strokeWidth: Dp = 1.6.dp,
) {
    // Wraps the index the same way, over three check variants.
    val strokes = CeladonCheckPaths[index.mod(CeladonCheckPaths.size)]
    val density = LocalDensity.current
    val strokePx = with(density) { strokeWidth.toPx() }
    val progress = remember { Animatable(0f) }

    LaunchedEffect(index, animate) {
        if (!animate) {
            progress.snapTo(1f)
        } else {
            progress.snapTo(0f)
            // Because of EaseOut, the first stroke's 35% share of progress is reached before 35%
            // of the 260 ms.
            progress.animateTo(1f, tween(260, easing = EaseOut))
        }
    }

    Canvas(modifier = modifier) {
        strokeCheck(
            strokes, size.minDimension, size.width / 2, size.height / 2,
            Celadon, strokePx, progress.value,
        )
    }
}
