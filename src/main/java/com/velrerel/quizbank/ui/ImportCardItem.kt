/*
 * Renders the 标记词典 import card in a lazy list. Clicking it copies every marked word into the
 * currently selected book (WordSelfBankRefreshAction), then refreshes the favourites state and
 * shows how many words were added.
 */
package com.velrerel.quizbank.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.velrerel.quizbank.data.WordPrefs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds the coroutine scope, the context, and the shared state for the selected book index and its
 * favourite set, which the import reads and updates.
 */
internal class ImportCardItem(
    private val scope: CoroutineScope,
    private val ctx: Context,
    private val currentBook: MutableState<Int>,
    private val favs: MutableState<Set<String>>
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // The click handler is remembered against scope and context, so recomposition keeps the
        // same lambda unless one of them changes; the label's marked count is read at composition
        // time.
        ImportCard(
            "标记词典 · 已标记 ${WordPrefs.markedSet().size} 词",
            remember(scope, ctx) { { scope.launch { WordSelfBankRefreshAction(ctx, currentBook, favs).invoke() } } }
        )
    }
}
