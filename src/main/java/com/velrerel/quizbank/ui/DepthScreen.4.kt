package com.velrerel.quizbank.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velrerel.quizbank.data.Progress
import com.velrerel.quizbank.domain.JudgementRepo

/** Back button, title and optional trailing text; the hint line is shown only when not blank. */
@Composable
private fun DepthTopBar(title: String, hint: String, onBack: () -> Unit, trailing: String?) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(start = 20.dp, end = 20.dp, top = 12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Clip comes before clickable so the press ripple stays inside the rounded 8 dp
            // corners instead of filling the square.
            Box(
                modifier = Modifier.size(30.dp).clip(RoundedCornerShape(8.dp))
                    .border(1.dp, GoldDim, RoundedCornerShape(8.dp)).clickable(onClick = onBack),
                contentAlignment = Alignment.Center,
            ) { Text("‹", color = Gold, fontSize = 17.sp) }
            Spacer(Modifier.width(10.dp))
            Text(title, color = Ink, fontSize = 19.sp, fontFamily = FontFamily.Serif, letterSpacing = 3.sp)
            // The weighted spacer takes all leftover width, pushing the trailing text to the right
            // edge.
            Spacer(Modifier.weight(1f))
            if (trailing != null) Text(trailing, color = InkDim, fontSize = 13.sp)
        }
        if (hint.isNotBlank()) {
            // The 40 dp start inset equals the 30 dp back button plus the 10 dp spacer, so the
            // hint lines up under the title text. Change both if either size changes.
            Text(hint, color = InkFainter, fontSize = 11.sp, letterSpacing = 1.sp,
                modifier = Modifier.padding(start = 40.dp, top = 6.dp))
        }
    }
}

/** 入口面板：标题、绳进度、判词、开始、进提结旁路。 */
@Composable
private fun EntryCard(today: String, onOpenKnot: () -> Unit, onStart: () -> Unit) {
    MainCard {
        Text("测 深", color = Ink, fontSize = 34.sp, fontFamily = FontFamily.Serif, letterSpacing = 12.sp,
            modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Center)
        Text("十五题 · 约一刻钟 · 即时出分", color = InkDim, fontSize = 11.sp, letterSpacing = 2.sp,
            modifier = Modifier.fillMaxWidth().padding(top = 9.dp), textAlign = TextAlign.Center)

        RopeProgress(emptyList(), 300.dp)

        JudgeVerse(JudgementRepo.cardLine(today))

        GoldButton("继续测深", onClick = onStart)

        // Any count above zero names the knots. Zero or less shows the empty wording, but the line
        // stays clickable either way.
        val wc = Progress.wrongCount()
        Text(
            if (wc > 0) "绳上有 $wc 个结 →" else "绳上还没有结",
            color = InkDim, fontSize = 11.sp, letterSpacing = 2.sp,
            modifier = Modifier.fillMaxWidth().padding(top = 14.dp).clickable(onClick = onOpenKnot),
            textAlign = TextAlign.Center,
        )
    }
}
