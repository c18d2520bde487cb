/*
 * Renders a bold title of the current book's name and favWords.size, so names ["A","B"],
 * currentBook 1 and five words give B（5 词）.
 */
package com.velrerel.quizbank.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
internal fun FavTitle(currentBook: MutableState<Int>, names: MutableState<List<String>>, favWords: List<String>) {
    // currentBook.value indexes names.value directly, so an index outside the list throws
    // IndexOutOfBoundsException.
    Text("${names.value[currentBook.value]}（${favWords.size} 词）", style = MaterialTheme.typography.titleMedium,
        fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.onSurface,
        modifier = Modifier.fillMaxWidth().padding(top = 6.dp))
}
