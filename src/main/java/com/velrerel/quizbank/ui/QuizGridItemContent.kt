/*
 * Draws one round cell of a question-number grid in a lazy grid, coloured by that question's
 * answer state, with an outline on the cell whose index equals the shared index state. The class
 * keeps the per-question states, the units and the identifiers, and its invoke runs once for each
 * grid index. Tapping a cell passes those values and the index to gotoQuestion, then sets the
 * shared show-card flag to false.
 */
package com.velrerel.quizbank.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.velrerel.quizbank.ui.theme.QuizColors

// 题号网格项：按答题状态着色 + 当前题描边，点击跳转到该题并关闭答题卡
internal class QuizGridItemContent(
    private val cardStates: List<CardState>,
    private val units: List<QuizUnit>,
    private val bankId: String,
    private val key: String,
    private val indexState: MutableState<Int>,
    private val showCardState: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(
        scope: LazyGridItemScope,
        index: Int,
    ) {
        // An index past the end of cardStates falls back to NONE, so a grid longer than the state
        // list shows plain white cells instead of throwing.
        val state = cardStates.getOrElse(index) { CardState.NONE }
        // Reading indexState.value during composition makes each cell recompose when the current
        // question changes, which moves the outline.
        val isCurrent = index == indexState.value
        // Each answered state uses its text colour at 0.18 alpha as a light fill, while NONE gets
        // opaque white.
        val bg =
            when (state) {
                CardState.RIGHT -> QuizColors.right.copy(alpha = 0.18f)
                CardState.WRONG -> QuizColors.wrong.copy(alpha = 0.18f)
                CardState.UNGRADED -> Color(0xFF5A7AF8).copy(alpha = 0.18f)
                CardState.ANSWERED -> QuizColors.brandGoldDeep.copy(alpha = 0.18f)
                CardState.NONE -> Color.White
            }
        val fg =
            when (state) {
                CardState.RIGHT -> QuizColors.right
                CardState.WRONG -> QuizColors.wrong
                CardState.UNGRADED -> Color(0xFF5A7AF8)
                CardState.ANSWERED -> QuizColors.brandGoldDeep
                CardState.NONE -> Color(0xFF0F1A24)
            }
        Box(
            modifier =
                Modifier
                    .size(44.dp)
                    .clip(CircleShape)
                    .background(bg)
                    .border(
                        width = if (isCurrent) 2.dp else 0.dp,
                        color = if (isCurrent) MaterialTheme.colorScheme.primary else Color.Transparent,
                        shape = CircleShape,
                    ).clickable {
                        gotoQuestion(units, bankId, key, indexState, index)
                        showCardState.value = false
                    },
            contentAlignment = Alignment.Center,
        ) {
            // The label counts from one, so index 0 shows "1".
            Text(
                text = (index + 1).toString(),
                color = fg,
                style = MaterialTheme.typography.labelMedium,
            )
        }
    }
}
