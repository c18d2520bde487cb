/*
 * Adds one lazy-list item with a status label and one button that cycles the shared selection
 * state. The click lambda and the button label test their conditions in the same order, so the
 * label names the action the next click takes.
 */
package com.velrerel.quizbank.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

/** 生词批量操作行：左侧标题/已选计数，右侧文字按钮（选择/全选/全不选）；按钮回调只在全选状态或生词列表变化时重建 */
internal class FavoriteRowItem(
    private val allSelected: Boolean, private val favWords: List<String>,
    private val selectionMode: MutableState<Boolean>, private val selected: MutableState<Set<String>>,
) : (LazyListScope) -> Unit {
    override operator fun invoke(scope: LazyListScope) {
        scope.item {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Text(if (selectionMode.value) "已选 ${selected.value.size} 词" else "批量操作", style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
            // The keys are allSelected and favWords because the lambda captures those plain
            // constructor values. selectionMode and selected are read through MutableState at
            // click time, so they need no key.
            val favSelectToggle = remember(allSelected, favWords) { {
                // Example with three favWords: the first click turns the mode on with 0 selected,
                // and the second selects all 3. If the caller then passes allSelected as true, a
                // third click clears the selection and leaves the mode.
                if (!selectionMode.value) { selectionMode.value = true; selected.value = emptySet() }
                else if (allSelected) { selected.value = emptySet(); selectionMode.value = false }
                else selected.value = favWords.toSet()
            } }
            TextButton(favSelectToggle) {
                Text(
                    if (!selectionMode.value) "选择" else if (allSelected) "全不选" else "全选"
                )
            }
        }
    }
    }
}
