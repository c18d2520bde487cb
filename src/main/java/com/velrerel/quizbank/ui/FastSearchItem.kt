package com.velrerel.quizbank.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Search field item. The text lives in the caller's MutableState, so each edit writes straight
 * back to that shared state.
 */
internal class FastSearchItem(
    private val query: MutableState<String>,
) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
                    FastSearchField(
                        query = query.value,
                        onQueryChange = { query.value = it },
                    )
                    Spacer(Modifier.height(20.dp))
    }
}
