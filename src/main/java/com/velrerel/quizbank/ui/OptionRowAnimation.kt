/*
 * Plays one option row's state animation by moving a single progress value from 0 to 1, chosen by
 * the row's OptState.
 */
package com.velrerel.quizbank.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.EaseOut
import androidx.compose.animation.core.tween

private class OptionRowAnimation(
    private val state: OptState,
    private val circleProgress: Animatable<Float, AnimationVector1D>,
    private val checkProgress: Animatable<Float, AnimationVector1D>,
) {
    suspend fun play() {
        when (state) {
            // Snapping to 0 first restarts the stroke on every play, even when the value already
            // sits at 1.
            OptState.ANSWER -> { checkProgress.snapTo(0f); checkProgress.animateTo(1f, tween(260, easing = EaseOut)) }
            // A wrong option animates the circle over 500 ms, while other states leave both values
            // untouched.
            OptState.WRONG -> { circleProgress.snapTo(0f); circleProgress.animateTo(1f, tween(500, easing = EaseOut)) }
            else -> Unit
        }
    }
}
