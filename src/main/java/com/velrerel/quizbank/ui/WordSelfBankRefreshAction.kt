/*
 * Imports marked words from the full lexicon into the selected word book and reports the count.
 * Scanning and preference writes run on the IO dispatcher; favs is refreshed and the toast shown
 * only after that block returns.
 */
package com.velrerel.quizbank.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.velrerel.quizbank.data.ToastUtil
import com.velrerel.quizbank.data.WordPrefs
import com.velrerel.quizbank.data.WordRepo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class WordSelfBankRefreshAction(
    private val ctx: Context,
    private val currentBook: MutableState<Int>,
    private val favs: MutableState<Set<String>>,
) {
    suspend fun invoke() {
        var added = 0
        // Copies every marked word of the full lexicon into the current book, skipping ones already in it.
        withContext(Dispatchers.IO) {
            for (entry in WordRepo.loadBook(ctx, "words_all.jsonz")) {
                // Only words not yet in the book are counted, so three marked words with one
                // already present give added = 2.
                if (WordPrefs.isMarked(entry.word) && !WordPrefs.isFavIn(currentBook.value, entry.word)) {
                    WordPrefs.toggleFavIn(currentBook.value, entry.word)
                    added++
                }
            }
        }
        refreshFavs(currentBook, favs)
        ToastUtil.show(ctx, "已导入 ${added} 词")
    }
}
