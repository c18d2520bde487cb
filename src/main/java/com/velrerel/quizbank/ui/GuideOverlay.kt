package com.velrerel.quizbank.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Dimmed full-screen overlay shown on first use; tapping anywhere dismisses it. */
class GuideOverlay(
    private val ctx: Context,
    private val showGuide: MutableState<Boolean>,
) {

    @Composable
    operator fun invoke() {
        // A tap anywhere on the dimmed layer calls dismissGuide. The 0.78 alpha keeps the screen
        // behind faintly visible.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.78f))
                .clickable { dismissGuide(ctx, showGuide) },
        ) {
            // Ring marking the answer-sheet button in the top-right corner
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(end = 52.dp, top = 30.dp)
                    .size(56.dp)
                    .border(2.dp, Color(0xFFFFD166), CircleShape),
            )
            // The label sits just under the ring: the ring's 30dp top plus its 56dp size is 86dp,
            // so a 92dp top leaves a 6dp gap. The 12dp end padding lets the text reach further
            // right than the ring.
            Text(
                "答题卡：点这里跳到任意题",
                color = Color(0xFFFFD166),
                fontWeight = FontWeight.Bold,
                fontSize = 12.sp,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(end = 12.dp, top = 92.dp),
            )
            // The card is declared last, so it draws above the ring and label. Each recomposition
            // builds a new GuideCardContent holding only the passed context and state.
            Card(
                modifier = Modifier
                    .align(Alignment.Center)
                    .padding(horizontal = 26.dp),
                shape = RoundedCornerShape(12.dp),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
                content = { GuideCardContent(ctx, showGuide)() },
            )
        }
    }

}

/** 关掉操作提示，以后不再显示。 */
internal fun dismissGuide(ctx: Context, showGuide: MutableState<Boolean>) {
    ctx.getSharedPreferences("quiz", Context.MODE_PRIVATE).edit().putBoolean("guide_shown", true).apply()
    showGuide.value = false
}
