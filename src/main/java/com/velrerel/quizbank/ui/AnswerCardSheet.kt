/*
 * Renders the answer-card sheet body: a title, a legend whose entries depend on the exam state,
 * and a six-column grid with one cell per unit. The sheet keeps no state of its own. It reads the
 * shared MutableState holders to choose the legend. It hands index and showCard on to each cell's
 * QuizGridItemContent.
 */
package com.velrerel.quizbank.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.velrerel.quizbank.ui.theme.QuizColors

/** 答题卡底部弹窗内容：图例 + 题号网格（最高 420dp）。 */
internal class AnswerCardSheet(private val units: List<QuizUnit>, private val cardStates: List<CardState>, private val bankId: String, private val key: String, private val mock: Boolean, private val showResult: MutableState<Boolean>, private val reviewing: MutableState<Boolean>, private val index: MutableState<Int>, private val showCard: MutableState<Boolean>) {
    @Composable
    operator fun ColumnScope.invoke() {
        Column(
            modifier = Modifier
                .padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = "答题卡",
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold
            )
            Row(
                modifier = Modifier
                    .padding(top = 8.dp),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // A mock exam is still in progress when no result is shown and the user is not
                // reviewing. Answered cells then share one gold colour, so no right or wrong
                // entries appear. Reading both states here recomposes the legend when either
                // flips.
                if (mock && !showResult.value && !reviewing.value) {
                    // 考试中：未做 / 已答（统一金色）/ 当前
                    Legend("未做", QuizColors.idle)
                    Legend("已答", QuizColors.brandGoldDeep)
                    Legend("当前", MaterialTheme.colorScheme.primary)
                } else {
                    // 顺序：未做·对·错·未判分·当前
                    Legend("未做", QuizColors.idle)
                    Legend("对", QuizColors.right)
                    Legend("错", QuizColors.wrong)
                    Legend("未判分", Color(0xFF5A7AF8))
                    Legend("当前", MaterialTheme.colorScheme.primary)
                }
            }
            // heightIn caps the grid at 420dp, so a long bank scrolls inside the sheet instead of
            // growing it. For example, 60 units make 10 rows of 6.
            LazyVerticalGrid(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 420.dp)
                    .padding(vertical = 12.dp),
                columns = GridCells.Fixed(6),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Each cell receives the full lists plus its position i. A QuizGridItemContent is
                // built per cell and invoked with the grid item scope and i.
                items(units.size) { i ->
                    QuizGridItemContent(cardStates, units, bankId, key, index, showCard)(this, i)
                }
            }
            // Fixed 24dp tail below the grid's own 12dp bottom padding.
            Spacer(Modifier.height(24.dp))
        }
    }
}
