/*
 * Builds a lazy-list item that shows a formula-hit card for the given hits, followed by an 8 dp
 * spacer.
 */
package com.velrerel.quizbank.ui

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
