/*
 * Renders the bank page's depth-test entry card and binds its tap to one bank. The LazyItemScope
 * wrapper closes over the bank id in a remembered click lambda; the card itself only draws fixed
 * text and a chevron and knows nothing of banks.
 */
package com.velrerel.quizbank.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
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
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.DepthEntryItem(
    onOpenDepth: (String) -> Unit,
    bankId: String,
) {
  // Keyed on both the callback and the bank id, so the card keeps the same lambda instance across
  // recompositions until either changes.
  val onClick = remember(onOpenDepth, bankId) { { onOpenDepth(bankId) } }
  DepthEntryCard(onClick = onClick)
}

/** 题库页的测深入口卡。 */
@Composable
internal fun DepthEntryCard(onClick: () -> Unit) {
    // The whole card, not just the chevron, takes the tap.
    Card(Modifier.fillMaxWidth().clickable(onClick = onClick), RoundedCornerShape(12.dp),
        CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)) {
        Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            // Weight 1f lets the text column fill the row so the chevron sits at the right edge.
            Column(Modifier.weight(1f)) {
                Text("测深", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
                Text("十五题 · 约一刻钟 · 即时出分", style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            QhIcon(QhIcons.Chevron)
        }
    }
}
