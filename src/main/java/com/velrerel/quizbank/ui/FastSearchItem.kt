/*
 * Provides the home-page search field as a lazy-list item. fastSearchItem reads the shared
 * MutableState and writes every edit back to it, followed by a 20dp gap. FastSearchField holds no
 * state of its own: it shows the query it is given and reports each change through onQueryChange.
 */
package com.velrerel.quizbank.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Reading query.value inside the item makes the item recompose whenever another writer changes the
 * query.
 */
internal fun fastSearchItem(
    query: MutableState<String>,
): @Composable LazyItemScope.() -> Unit = {
                    FastSearchField(
                        query = query.value,
                        onQueryChange = { query.value = it },
                    )
                    Spacer(Modifier.height(20.dp))
}

/** 首页搜题框：全部题库 + 公式 */
@Composable
fun FastSearchField(query: String, onQueryChange: (String) -> Unit) {
    // A single-line field with rounded corners. The clear button shows only while the query is
    // non-empty, and tapping it sends "" through onQueryChange.
    OutlinedTextField(
        value = query, onValueChange = onQueryChange,
        modifier = Modifier.fillMaxWidth(),
        placeholder = { Text("搜题目 / 公式") },
        leadingIcon = { Icon(Icons.Default.Search, null) },
        trailingIcon = {
            if (query.isNotEmpty()) IconButton(onClick = { onQueryChange("") }) { Icon(Icons.Default.Clear, "清空") }
        },
        singleLine = true,
        shape = RoundedCornerShape(14.dp),
    )
}
