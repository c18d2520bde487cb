/*
 * Draws one numbered circular cell of a lazy grid answer card, coloured by the Boolean? flag of
 * the matching unit, and reports taps by index.
 */
package com.velrerel.quizbank.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import com.velrerel.quizbank.ui.theme.QuizColors

class MockAnswerCardItem(
    private val units: List<Triple<String, Int, Boolean?>>,
    private val onPick: (Int) -> Unit,
) {
    @Composable
fun LazyGridItemScope.Item(index: Int) {
        // The third element of the unit at index picks both colours; index must be within units.
        val isRight = units[index].third
        val bg = when (isRight) {
            // Background is the text hue at 0.18 alpha, so the cell is a pale tint of its own text
            // colour.
            true -> QuizColors.right.copy(alpha = 0.18f)
            false -> QuizColors.wrong.copy(alpha = 0.18f)
            // A null flag falls back to the theme's neutral surface colours.
            null -> MaterialTheme.colorScheme.surfaceVariant
        }
        val fg = when (isRight) {
            true -> QuizColors.right
            false -> QuizColors.wrong
            null -> MaterialTheme.colorScheme.onSurfaceVariant
        }
        Box(
            modifier = Modifier.size(44.dp).clip(CircleShape).background(bg).clickable {
                // Passes the zero-based grid index, while the label shows index + 1; for example,
                // the first cell shows "1" and reports 0.
                onPick(index)
            },
            contentAlignment = Alignment.Center
        ) {
            Text("${index + 1}", style = MaterialTheme.typography.labelMedium, color = fg)
        }
    }
}
