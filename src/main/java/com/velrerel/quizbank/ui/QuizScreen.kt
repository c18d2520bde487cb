package com.velrerel.quizbank.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.velrerel.quizbank.ui.theme.QuizColors

/**
 * This is the answer-card sheet: a legend, then a six-column grid capped at 420dp tall.
 */
@Composable
private fun MockResultSheetContent(
    units: List<QuizUnit>,
    mockResult: Map<String, Boolean>,
    onOpenQuestion: (Int) -> Unit,
    showCard: MutableState<Boolean>
) {
    Column(
        modifier = Modifier.padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = "答题卡",
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.SemiBold
        )

        // 图例
        Row(
            modifier = Modifier.padding(top = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top
        ) {
            Legend(label = "未做", color = QuizColors.idle)
            Legend(label = "对", color = QuizColors.right)
            Legend(label = "错", color = QuizColors.wrong)
        }

        // 宫格
        LazyVerticalGrid(
            columns = GridCells.Fixed( 6),
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = 420.dp)
                .padding(vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // There is one cell per unit, with positions matching units. An empty list gives an
            // empty grid.
            items(units.size) { idx ->
                MockResultCard(units, mockResult, idx, onOpenQuestion, showCard)
            }
        }

        Spacer(Modifier.height(24.dp))
    }
}

@Composable
private fun MockResultCard(
    units: List<QuizUnit>,
    mockResult: Map<String, Boolean>,
    idx: Int,
    onOpenQuestion: (Int) -> Unit,
    showCard: MutableState<Boolean>
) {
    // A qid missing from mockResult counts as not attempted, so only RIGHT, WRONG or NONE arise
    // here. The other two branches keep the when exhaustive.
    val state = if (mockResult[units[idx].qid] == true) {
        CardState.RIGHT
    } else if (mockResult[units[idx].qid] == false) {
        CardState.WRONG
    } else {
        CardState.NONE
    }
    val bg = when (state) {
        // Graded cells get a 0.18 alpha tint of the state colour, and their number uses the same
        // colour at full strength.
        CardState.RIGHT -> QuizColors.right.copy(alpha = 0.18f)
        CardState.WRONG -> QuizColors.wrong.copy(alpha = 0.18f)
        CardState.UNGRADED -> Color(0xFF5A7AF8).copy(alpha = 0.18f)
        CardState.ANSWERED -> QuizColors.brandGoldDeep.copy(alpha = 0.18f)
        CardState.NONE -> Color.White
    }
    val textColor = when (state) {
        CardState.RIGHT -> QuizColors.right
        CardState.WRONG -> QuizColors.wrong
        CardState.UNGRADED -> Color(0xFF5A7AF8)
        CardState.ANSWERED -> QuizColors.brandGoldDeep
        CardState.NONE -> Color(0xFF0F1A24)
    }
    Box(
        modifier = Modifier
            .size(44.dp)
            .clip(CircleShape)
            .background(bg)
            .border(0.dp, Color.Transparent, CircleShape)
            .clickable {
                // The sheet is hidden before onOpenQuestion runs, so opening a question always
                // leaves the answer card closed.
                showCard.value = false
                // The index is 0-based, matching units, while the label shows idx + 1.
                onOpenQuestion(idx)
            },
        contentAlignment = Alignment.Center
    ) {
        // For example, idx 0 is labelled "1" and idx 5 ends the first row of six.
        Text(
            text = (idx + 1).toString(),
            color = textColor,
            style = MaterialTheme.typography.labelMedium
        )
    }
}
