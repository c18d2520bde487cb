/*
 * Shows a row with a label and two chips that switch the shared sort mode between alphabetical
 * order and frequency order. Each chip is shown as selected when the state equals its mode, and
 * writing the state recomposes whatever reads it.
 */
package com.velrerel.quizbank.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class SortModeItem(private val sortMode: MutableState<SortMode>) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        Row(
            modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = "排序", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium
            )
            // The click lambdas are remembered without keys, so each chip keeps one lambda across
            // recompositions, and that lambda only writes its mode into the state.
            SortChip(
                "首字母 A-Z",
                sortMode.value == SortMode.ALPHA,
                remember { { sortMode.value = SortMode.ALPHA } }
            )
            SortChip(
                "考频",
                sortMode.value == SortMode.FREQ,
                remember { { sortMode.value = SortMode.FREQ } }
            )
        }
    }
}
