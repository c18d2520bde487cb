/*
 * Draws one similar-question entry as at most two lines of small text, ending in an ellipsis when
 * it runs longer.
 */
package com.velrerel.quizbank.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.velrerel.quizbank.data.Question
import com.velrerel.quizbank.data.Rich

import kotlin.text.isBlank
import kotlin.text.take

@Composable
internal fun ColumnScope.SimilarCardItemContent(q: Question) {
    // If the content's plain text is blank, the label falls back to the first eight characters of
    // the id, or the whole id when it is shorter.
    val t = Rich.plain(q.content); val label = if (t.isBlank()) q.id.take(8) else t
    Text(label, style = MaterialTheme.typography.bodySmall, maxLines = 2,
        overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(10.dp))
}
