/*
 * Draws one entry as a full-width clickable card: an indent strip sized by depth, the trimmed
 * name, and a question count at the right edge. Entries at depth 0 get a larger, semi-bold title
 * style to set them apart from nested ones. A click forwards bankId, itemId and the entry's src
 * and id to onStart through a click lambda remembered on those inputs.
 */
package com.velrerel.quizbank.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * Renders one SubRow as a clickable card. A click passes bankId, itemId, the row's src and the row's
 * id to onStart.
 */
@Composable
internal fun SubRowItem(
    entry: SubRow,
    onStart: (String, String, String, String) -> Unit,
    bankId: String,
    itemId: String,
) {
        // Keying remember on all four captured values reuses one lambda across recompositions
        // while they stay equal, and rebuilds it when any changes, so a click never sends stale
        // ids.
        val doClick = remember(onStart, bankId, itemId, entry) {
            { onStart(bankId, itemId, entry.src, entry.id) }
        }
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = doClick),
            shape = RoundedCornerShape(12.dp),
            colors = CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.surface,
            ),
        ) {
            // The first child is an indent strip 12 dp wide per depth level: depth 0 gives zero
            // width, depth 3 gives 36 dp.
            Row(
                modifier = Modifier.padding(12.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Indent by nesting depth
                Box(
                    modifier = Modifier
                        .width((entry.depth * 12).dp)
                        .height(1.dp)
                        .background(MaterialTheme.colorScheme.background),
                )
                // weight(1f) gives the name column all width left after the indent, gap and count,
                // so the count stays pinned right while long names wrap to two lines and then
                // ellipsize.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Style and weight both switch on depth == 0, so only top-level entries look
                    // like headings.
                    Text(
                        text = entry.name.trim(),
                        style = if (entry.depth == 0) {
                            MaterialTheme.typography.titleSmall
                        } else {
                            MaterialTheme.typography.bodyMedium
                        },
                        fontWeight = if (entry.depth == 0) {
                            FontWeight.SemiBold
                        } else {
                            FontWeight.Normal
                        },
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                // The 8 dp gap keeps the count from touching the name.
                Spacer(modifier = Modifier.width(8.dp))
                // A count above zero shows as, for example, "15 题"; zero or less shows a dash
                // instead.
                Text(
                    text = if (entry.count > 0) "${entry.count} 题" else "—",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
}
