package com.velrerel.quizbank.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.velrerel.quizbank.data.Question
import com.velrerel.quizbank.data.SearchHit

/**
 * Draws the search hit at a given index as a card, followed by an 8dp gap.
 */
internal class SearchHitItem(
    private val items: List<SearchHit>,
    private val onOpenQuestion: (bankId: String, question: Question) -> Unit,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
            // The click lambda captures this hit, so it opens the same bank and question the card
            // shows.
            val hit = items[index]
            SearchHitCard(
                hit = hit,
                onClick = { onOpenQuestion(hit.bankId, hit.q) },
            )
            Spacer(Modifier.height(8.dp))
    }
}
