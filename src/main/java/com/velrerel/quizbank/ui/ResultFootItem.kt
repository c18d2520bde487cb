/*
 * Builds the footer of a quiz result list: a row of four statistics, followed by a small note on
 * chapter assignment and mastery. ResultFootItem takes precomputed figures and passes counts from
 * its lists to ResultFoot. ResultFoot formats the elapsed time through fmtMs.
 */
package com.velrerel.quizbank.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class ResultFootItem(private val elapsed: Long, private val units: List<QuizUnit>, private val wrongUnits: List<QuizUnit>, private val rate: Int, private val unanswered: Int) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        Column(Modifier.padding(top = 22.dp, bottom = 8.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // Only the sizes of units and wrongUnits are used here. Rate arrives already computed
            // and is not checked against them.
            ResultFoot(elapsed, units.size, wrongUnits.size, rate)
            // The unanswered clause is added only for a positive count; e.g. 3 appends a note of 3
            // unanswered, 0 appends nothing.
            Text("章节归属依据考试大纲 · 掌握度 = 该板块答对率" + if (unanswered > 0) " · 未答 $unanswered 题" else "",
                Modifier.fillMaxWidth().padding(top = 12.dp, bottom = 6.dp),
                color = Color(0x47E8F0F8), fontSize = 9.sp, letterSpacing = 0.6.sp, textAlign = TextAlign.Center)
        }
    }
}

/** 用时、题数、错题、正确率一行四格。 */
@Composable
internal fun ResultFoot(elapsed: Long, total: Int, wrong: Int, rate: Int) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
        // Pairs are listed in display order; SpaceEvenly spreads the four cells across the full
        // width.
        for ((label, value) in listOf("用时" to fmtMs(elapsed), "题数" to "$total", "错题" to "$wrong", "正确率" to "$rate%")) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text(value, color = Color.White, fontSize = 18.sp)
                Text(label, color = Color(0x99E8F0F8), fontSize = 11.sp)
            }
        }
    }
}
