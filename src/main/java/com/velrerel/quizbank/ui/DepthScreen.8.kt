package com.velrerel.quizbank.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Two gold-styled button composables, FullWidthButton and GoldButton, which draw a bordered
// gradient box around a centred label. The colour helpers used here are declared elsewhere:
//   @Composable private fun getGold(): Color
//   @Composable private fun getGoldDim(): Color
@Composable
private fun FullWidthButton(text: String, onClick: () -> Unit) {
    // The outer box only adds an 8dp margin on every side. Taps register only on the inner box.
    Box(modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 8.dp)) {
        // clip comes before background and clickable so the gradient fill and the press ripple
        // both stay inside the 12dp rounded corners that the border also traces.
        Box(
            modifier = Modifier.fillMaxWidth().height(48.dp).clip(RoundedCornerShape(12.dp))
                .background(Brush.verticalGradient(listOf(getGold().copy(alpha = 0.12f), getGold().copy(alpha = 0.03f))))
                .border(1.dp, getGoldDim(), RoundedCornerShape(12.dp)).clickable(onClick = onClick),
            contentAlignment = Alignment.Center
        ) { Text(text, color = getGold(), fontSize = 16.sp, letterSpacing = 6.sp) }
    }
}

@Composable
private fun GoldButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // A caller's modifier goes on the outer box, which still fills the full width. The button
    // itself takes 58% of that width, centred below a 22dp top gap.
    Box(modifier = modifier.fillMaxWidth().padding(top = 22.dp), contentAlignment = Alignment.Center) {
        Box(modifier = Modifier.fillMaxWidth(0.58f).height(48.dp).clip(RoundedCornerShape(12.dp))
            .background(Brush.verticalGradient(listOf(getGold().copy(alpha = 0.10f), getGold().copy(alpha = 0.02f))))
            .border(1.dp, getGoldDim(), RoundedCornerShape(12.dp)).clickable(onClick = onClick),
            contentAlignment = Alignment.Center) {
            Text(text, color = getGold(), fontSize = 15.sp, letterSpacing = 6.sp)
        }
    }
}
