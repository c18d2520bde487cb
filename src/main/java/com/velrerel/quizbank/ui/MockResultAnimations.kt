/*
 * Plays the result animations in sequence: animateTo suspends until it finishes, so the 500ms
 * judge animation starts only after the 1200ms ring, taking about 1.7s in total.
 */
package com.velrerel.quizbank.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.EaseOut
import androidx.compose.animation.core.tween

/** 依次把动画推进到 1：分环先起、判定后出 */
suspend fun playMockResultAnimations(
    ringAnim: Animatable<Float, AnimationVector1D>,
    judgeAnim: Animatable<Float, AnimationVector1D>,
) {
    ringAnim.animateTo(1f, animationSpec = tween(1200, easing = EaseOut))
    judgeAnim.animateTo(1f, animationSpec = tween(500, easing = EaseOut))
}
