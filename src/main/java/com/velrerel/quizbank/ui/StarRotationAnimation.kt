/*
 * Wobbles the star's rotation to 16, then -8, then back to 0 degrees.
 */
package com.velrerel.quizbank.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

suspend fun animateStarRotation(
    starRot: Animatable<Float, AnimationVector1D>,
) {
    // Each animateTo suspends until it finishes, so the steps run in turn over 520 ms.
    starRot.animateTo(16f, tween(160)); starRot.animateTo(-8f, tween(140)); starRot.animateTo(0f, tween(220))
}
