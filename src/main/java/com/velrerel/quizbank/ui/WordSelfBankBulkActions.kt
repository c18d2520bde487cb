/*
 * Lays out a full-width row of two equal-weight outlined buttons. The first is enabled only while
 * the selection is non-empty and passes the selection, the delete-step state, the context, the
 * current book and favs to requestDelete. The second only sets confirmClear to true.
 */
package com.velrerel.quizbank.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun BulkActions(
    ctx: Context,
    selected: MutableState<Set<String>>,
    confirmDeleteStep: MutableState<Int>,
    currentBook: MutableState<Int>,
    favs: MutableState<Set<String>>,
    confirmClear: MutableState<Boolean>
) {
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
        // Reading selected.value here makes the row recompose when the selection changes, and an
        // empty set disables the delete button.
        val hasSelection = selected.value.isNotEmpty()
        OutlinedButton(onClick = {
            requestDelete(selected, confirmDeleteStep, ctx, currentBook, favs)
        }, modifier = Modifier.weight(1f), enabled = hasSelection) {
            // The label carries the live selection count, so three selected words show (3).
            Text("删除选中(${selected.value.size})")
        }
        // This button stays enabled even with nothing selected, because its click deletes nothing
        // directly.
        OutlinedButton(onClick = { confirmClear.value = true }, modifier = Modifier.weight(1f)) {
            Text("清空收藏")
        }
    }
}
