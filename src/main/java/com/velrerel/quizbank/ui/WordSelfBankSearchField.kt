/*
 * Provides a single-line search box bound to the shared query state.
 */
package com.velrerel.quizbank.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

internal class WordSelfBankSearchField(
    private val query: MutableState<String>,
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
    ) {
        // The field is controlled: it shows query.value, so typed text appears only because
        // onValueChange writes it back, and any other writer of query also changes what is shown.
        OutlinedTextField(
            value = query.value,
            onValueChange = { query.value = it },
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text("搜索单词") },
            singleLine = true,
        )
    }
}
