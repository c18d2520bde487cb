package com.velrerel.quizbank.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Runs the scale and rotation animations of the star concurrently
internal fun CoroutineScope.animateStar(
    starScale: Animatable<Float, AnimationVector1D>,
    starRot: Animatable<Float, AnimationVector1D>,
) {
    // Separate coroutines make scale and rotation run together; both take 520 ms, so they finish
    // together.
    launch {
        animateStarScale(starScale)
    }
    launch {
        animateStarRotation(starRot)
    }
}
