package com.velrerel.quizbank.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.velrerel.quizbank.data.Progress
import com.velrerel.quizbank.data.Question
import com.velrerel.quizbank.data.Rich

/**
 * One row of the wrong-answer list for the question id at index it. Tapping the row toggles that
 * id in selected.
 */
@Composable
private fun WrongBookItem(
    items: List<String>,
    questionIndex: Map<String, Question>,
    selected: SnapshotStateMap<String, Boolean>,
    bankId: String,
    it: Int
) {
    // it must be a valid index into items, or this throws.
    val qid = items[it]
    // Null when the id has no entry in questionIndex; the title then shows the id itself.
    val q = questionIndex[qid]
    // Fall back to the question id when the stem has no plain text
    val title = q?.let { Rich.plain(it.content) }.orEmpty().ifBlank { qid }
    // An id missing from selected counts as not selected.
    val isSelected = selected[qid] == true
    // The click writes the negation of the value read during composition. Because selected is a
    // snapshot map, the write recomposes this row with the new state.
    Card(
        Modifier
            .fillMaxWidth()
            .clickable { selected[qid] = !isSelected },
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(
            containerColor = if (isSelected) MaterialTheme.colorScheme.primary.copy(alpha = 0.08f) else MaterialTheme.colorScheme.surface
        ),
        border = if (isSelected) BorderStroke(1.dp, MaterialTheme.colorScheme.primary) else null
    ) {
        Row(
            Modifier.padding(12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            TriCheckbox(isSelected, false)
            // Weight 1 gives the title all remaining width, which keeps the count badge at the end
            // of the row.
            Column(
                Modifier
                    .weight(1f)
                    .padding(start = 10.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    title,
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.bodyMedium,
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis
                )
            }
            // Read on each composition. A count of zero or less hides both the badge and its
            // spacer.
            val wc = Progress.wrongCountOf(bankId, qid)
            if (wc > 0) {
                Spacer(Modifier.width(8.dp))
                Text(
                    "错 ${wc} 次",
                    color = MaterialTheme.colorScheme.error,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier
                        .clip(RoundedCornerShape(6.dp))
                        .background(MaterialTheme.colorScheme.error.copy(alpha = 0.1f))
                        .padding(horizontal = 6.dp, vertical = 2.dp)
                )
            }
        }
    }
}
