package com.velrerel.quizbank.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/** 得分环，进度取自 ringAnim 的当前值 */
@Composable
internal fun LazyItemScope.MockResultScoreItem(
    score: Double,
    fullScore: Double,
    ringAnim: Animatable<Float, AnimationVector1D>,
) {
    // Reading ringAnim.value during composition recomposes this item every frame while the ring
    // animates.
    ScoreRing(
        score,
        fullScore,
        ringAnim.value,
    )
}
