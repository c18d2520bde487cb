/*
 * Two Compose modifiers: pressScale shrinks an element while a pointer is held, and fadeInAt fades
 * the first few list items in one after another. Each keeps its own remembered flag that drives
 * animateFloatAsState. The animated value goes through graphicsLayer, so only drawing changes,
 * never layout.
 */
package com.velrerel.quizbank.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput

/** 按压缩放：触摸变小、松开回弹 */
@Composable
fun Modifier.pressScale(enabled: Boolean = true, to: Float = 0.97f): Modifier = composed {
    // Held inside composed, so every element using this modifier tracks its own press.
    val pressed = remember { mutableStateOf(false) }
    val scale by animateFloatAsState(
        targetValue = if (pressed.value && enabled) to else 1f,
        animationSpec = tween(90),
        label = "pressScale",
    )
    this
        .graphicsLayer { scaleX = scale; scaleY = scale }
        .pointerInput(Unit) {
            awaitEachGesture {
                // requireUnconsumed = false lets the press register even when a child, such as a
                // clickable, has already consumed the down event.
                awaitFirstDown(requireUnconsumed = false)
                pressed.value = true
                // Returns on release or cancel, and both reset the flag, so the element never
                // stays shrunk.
                waitForUpOrCancellation()
                pressed.value = false
            }
        }
}

/** 列表项错峰淡入：按 index 依次延迟淡入（仅前 maxItems 项，之后的项直接显示） */
@Composable
fun Modifier.fadeInAt(index: Int, maxItems: Int = 6): Modifier {
    // Items at index maxItems or later skip the animation and draw at full alpha, so with the
    // default of 6 that means index 6 onward.
    if (index >= maxItems) return this
    val show = remember { mutableStateOf(false) }
    val fadeAlpha by animateFloatAsState(
        targetValue = if (show.value) 1f else 0f,
        animationSpec = tween(180, delayMillis = index * 80),
        label = "fadeIn",
    )
    // Setting the flag after the first composition animates alpha from 0 to 1. Index 3, for
    // example, waits 240 ms and is fully shown at 420 ms.
    LaunchedEffect(Unit) { show.value = true }
    return this.graphicsLayer { alpha = fadeAlpha }
}
