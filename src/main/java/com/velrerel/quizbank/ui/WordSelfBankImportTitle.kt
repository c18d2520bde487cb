/*
 * Shows a bold heading naming the word book that imports go into, looked up in names by the
 * currentBook index.
 */
package com.velrerel.quizbank.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal class WordSelfBankImportTitle(
    private val names: MutableState<List<String>>,
    private val currentBook: MutableState<Int>,
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
    ) {
        // Reading both states here makes the title recompose when the book list or selection
        // changes; currentBook must be a valid index into names, or get throws.
        Text(
            text = ("词库导入（导入到「${names.value.get(currentBook.value)}」）"),
            modifier = Modifier.padding(top = 12.dp),
            color = MaterialTheme.colorScheme.onSurface,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleMedium,
        )
    }
}
