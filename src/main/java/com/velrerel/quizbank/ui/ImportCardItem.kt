/*
 * Renders an import card in a lazy list. Clicking it marks every word from every asset-backed word
 * book as a favourite in the currently selected book. The work runs in a coroutine: loading and
 * marking happen on the IO dispatcher, then the favourites state is refreshed and a toast reports
 * how many words were added.
 */
package com.velrerel.quizbank.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.velrerel.quizbank.data.ToastUtil
import com.velrerel.quizbank.data.WORD_BOOKS
import com.velrerel.quizbank.data.WordPrefs
import com.velrerel.quizbank.data.WordRepo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Holds the coroutine scope, the context, and the shared state for the selected book index and its
 * favourite set, which the import reads and updates.
 */
private class ImportCardItem(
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
            remember(scope, ctx) { { importBooks(scope, ctx, currentBook, favs) } }
        )
    }

    private fun importBooks(
        scope: CoroutineScope,
        context: Context,
        currentBook: MutableState<Int>,
        favs: MutableState<Set<String>>
    ) {
        scope.launch {
            var added = 0
            withContext(Dispatchers.IO) {
                for (book in WORD_BOOKS) {
                    // Books without an asset file have nothing to import
                    val asset = book.asset ?: continue
                    for (word in WordRepo.loadBook(context, asset)) {
                        // Only unmarked words are toggled, so the toggle always adds a mark rather
                        // than removing one; for example, 300 words with 20 already marked adds
                        // 280.
                        if (!WordPrefs.isFavIn(currentBook.value, word.word)) {
                            WordPrefs.toggleFavIn(currentBook.value, word.word)
                            added++
                        }
                    }
                }
            }
            // This runs only after withContext returns, so the refresh and the toast see the
            // finished count.
            refreshFavs(currentBook, favs)
            ToastUtil.show(context, "已导入 $added 词")
        }
    }
}
