/*
 * Shows the grade verdict in a result list, fading and sliding it in as a shared Animatable
 * advances. JudgeLineItem reads the animation value during composition and applies it in a
 * graphics layer. JudgeLine lays out the main sentence and an optional sub sentence.
 */
package com.velrerel.quizbank.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class JudgeLineItem(private val judgeAnim: Animatable<Float, AnimationVector1D>, private val line: GradeLine) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        val progress = judgeAnim.value
        // At progress 0 the line is invisible and 14dp lower; at 0.5 it is half opaque and 7dp
        // lower; at 1 it is fully shown in place.
        Box(Modifier.graphicsLayer { alpha = progress; translationY = (1f - progress) * 14.dp.toPx() }, contentAlignment = Alignment.TopStart) {
            JudgeLine(line.main, line.sub)
        }
    }
}

/** 成绩判词：主句金色大字，副句淡色小字。 */
@Composable
internal fun JudgeLine(main: String, sub: String) {
    Column(Modifier.fillMaxWidth().padding(top = 16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(main, color = Color(0xFFF2DDA6), fontSize = 22.sp, fontFamily = FontFamily.Serif, letterSpacing = 4.sp)
        // A blank sub sentence is dropped entirely, so its top padding goes with it.
        if (sub.isNotBlank()) Text(sub, color = Color(0x99E8F0F8), fontSize = 12.sp, textAlign = TextAlign.Center,
            modifier = Modifier.padding(top = 6.dp))
    }
}
