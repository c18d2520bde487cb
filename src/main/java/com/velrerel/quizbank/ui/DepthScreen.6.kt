package com.velrerel.quizbank.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velrerel.quizbank.domain.JudgementLine
import com.velrerel.quizbank.domain.JudgementRepo

/** 终章：一篇很短的小结——分数 + 进度绳 + 判词 + 再探一程。 */
@Composable
private fun FinishCard(
    total: Int,
    score: Int,
    verse: JudgementLine,
    round: Int,
    dayOfYear: Int,
    results: List<Boolean>,
    onAgain: () -> Unit,
) {
    // Children stack top-down in the order written: title, rope, score, verse, optional retry
    // line, button.
    MainCard {
        Text(
            text = "见 底",
            modifier = Modifier.fillMaxWidth(),
            color = Ink,
            fontSize = 30.sp,
            fontFamily = FontFamily.Serif,
            letterSpacing = 10.sp,
            textAlign = TextAlign.Center,
        )

        RopeProgress(results, 220.dp, dayOfYear)

        // Plain text only, with no division: a total of zero shows "0 / 0", and score is not
        // checked against total, e.g. 7 and 10 show "7 / 10".
        Text(
            text = "$score / $total",
            modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
            color = Gold,
            fontSize = 22.sp,
            letterSpacing = 3.sp,
            textAlign = TextAlign.Center,
        )

        JudgeVerse(verse)

        // Only shown when the retry line has text.
        JudgementRepo.retryLine(round).takeIf { it.text.isNotBlank() }?.let { line ->
            Text(
                text = line.text,
                modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
                color = InkFainter,
                fontSize = 12.sp,
                letterSpacing = 2.sp,
                textAlign = TextAlign.Center,
            )
        }

        GoldButton("再探一程", { onAgain() })
    }
}

/** 主卡：surface 底、细金框、圆角。 */
@Composable
private fun MainCard(
    content: @Composable ColumnScope.() -> Unit,
) {
    // Clip comes before background so the surface fill follows the rounded corners; padding sits
    // outside both, so the side margin stays unfilled.
    Box(
        modifier = Modifier
            .padding(horizontal = 20.dp)
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(MaterialTheme.colorScheme.surface)
            .border(1.dp, GoldFaint, RoundedCornerShape(12.dp)),
    ) {
        // Children start-align here, so each text centers itself with fillMaxWidth plus
        // TextAlign.Center rather than relying on the column.
        Column(
            modifier = Modifier.padding(24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
            content = content,
        )
    }
}
