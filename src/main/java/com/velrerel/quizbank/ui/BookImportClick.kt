/*
 * Click handler that imports one word book, looked up by id, into the favourites of the currently
 * selected book. It counts the newly marked words, then refreshes the favourites state and shows a
 * toast.
 */
package com.velrerel.quizbank.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.velrerel.quizbank.data.ToastUtil
import com.velrerel.quizbank.data.WORD_BOOKS
import com.velrerel.quizbank.data.WordPrefs
import com.velrerel.quizbank.data.WordRepo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class BookImportClick(
    private val scope: CoroutineScope,
    private val id: String,
    private val ctx: Context,
    private val currentBook: MutableState<Int>,
    private val favs: MutableState<Set<String>>
) : (() -> Unit) {
    override fun invoke() {
        // An unknown id or a book without an asset does nothing, and no coroutine is started.
        val book = WORD_BOOKS.firstOrNull { it.id == id } ?: return
        val asset = book.asset ?: return
        scope.launch {
            var added = 0
            withContext(Dispatchers.IO) {
                for (word in WordRepo.loadBook(ctx, asset)) {
                    // Skipping words that are already marked keeps the toggle from unmarking them,
                    // so added counts only new marks.
                    if (!WordPrefs.isFavIn(currentBook.value, word.word)) {
                        WordPrefs.toggleFavIn(currentBook.value, word.word)
                        added++
                    }
                }
            }
            refreshFavs(currentBook, favs)
            ToastUtil.show(ctx, "已导入 $added 词")
        }
    }
}
