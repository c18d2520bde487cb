package com.velrerel.quizbank.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp

/**
 * Fades and slides the judge line into place as judgeAnim runs, which is expected to go from 0 to
 * 1.
 */
internal class JudgeLineItem(private val judgeAnim: Animatable<Float, AnimationVector1D>, private val line: GradeLine) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        val progress = judgeAnim.value
        // At progress 0.5, alpha is 0.5 and the line sits 7dp low. At 1 it rests in place.
        Box(Modifier.graphicsLayer { alpha = progress; translationY = (1f - progress) * 14.dp.toPx() }, contentAlignment = Alignment.TopStart) {
            JudgeLine(line.main, line.sub)
        }
    }
}
