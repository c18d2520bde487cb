/*
 * Pops the star's scale: it overshoots to 1.5x, dips to 0.9x, then settles at 1x.
 */
package com.velrerel.quizbank.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.EaseOut
import androidx.compose.animation.core.tween

suspend fun animateStarScale(
    starScale: Animatable<Float, AnimationVector1D>,
) {
    // Only the first step eases out; the steps take 180 + 140 + 200 = 520 ms, the same as the
    // rotation.
    starScale.animateTo(1.5f, tween(180, easing = EaseOut)); starScale.animateTo(0.9f, tween(140)); starScale.animateTo(1f, tween(200))
}
