/*
 * Renders search results as lazy-list items. searchHitItem maps each index to a SearchHitCard for
 * items[index], followed by an 8dp gap. Tapping a card passes that hit's bankId and questionId to
 * onOpenQuestion. Each card shows a label with the course and bank, then a snippet of the question
 * text.
 */
package com.velrerel.quizbank.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.velrerel.quizbank.data.SearchHit

/**
 * The index must stay below items.size, because the lambda reads the list captured here.
 */
internal fun searchHitItem(
    items: List<SearchHit>,
    onOpenQuestion: (bankId: String, questionId: String) -> Unit,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
            val hit = items[index]
            SearchHitCard(
                hit = hit,
                onClick = { onOpenQuestion(hit.bankId, hit.questionId) },
            )
            Spacer(Modifier.height(8.dp))
}

/** 搜题命中卡：题库名 + 题干片段 */
@Composable
fun SearchHitCard(hit: SearchHit, onClick: () -> Unit) {
    Card(Modifier.fillMaxWidth().clickable(onClick = onClick), RoundedCornerShape(12.dp),
        CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)) {
        Column(Modifier.padding(12.dp)) {
            // The course and bank names are joined with " · ", so course "A" and bank "B" show as
            // "A · B". The label is cut to one line.
            Text(hit.courseName + " · " + hit.bankName, color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.labelSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The snippet sits 4dp below the label and is capped at three lines, ending in an
            // ellipsis.
            Text(hit.snippet, Modifier.padding(top = 4.dp), style = MaterialTheme.typography.bodyMedium,
                maxLines = 3, overflow = TextOverflow.Ellipsis)
        }
    }
}
