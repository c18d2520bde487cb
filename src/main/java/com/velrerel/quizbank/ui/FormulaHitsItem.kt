/*
 * Builds a lazy-list item that shows a formula-hit card for the given hits, followed by an 8 dp
 * spacer.
 */
package com.velrerel.quizbank.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.velrerel.quizbank.data.Formula

/**
 * Only the list's size reaches the card, so an empty list still yields a card showing 0. The click
 * wraps onOpenFormulas.
 */
internal fun formulaHitsItem(
    formulaHits: List<Formula>,
    onOpenFormulas: () -> Unit,
): @Composable LazyItemScope.() -> Unit = {
    val size = formulaHits.size
    FormulaHitCard(size, { onOpenFormulas() })
    Spacer(Modifier.height(8.dp))
}

/** 公式命中卡：命中条数，点开公式速查 */
@Composable
fun FormulaHitCard(count: Int, onClick: () -> Unit) {
    Card(Modifier.fillMaxWidth().clickable(onClick = onClick), RoundedCornerShape(12.dp),
        CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            QhIcon(QhIcons.Ruler, tint = MaterialTheme.colorScheme.primary)
            Text("公式命中 · $count", Modifier.weight(1f).padding(start = 10.dp), fontWeight = FontWeight.SemiBold)
            Text("公式速查 ›", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelMedium)
        }
    }
}
