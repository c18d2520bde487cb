/*
 * Resolves a book id to its word list: a self-made book is the full list narrowed to its
 * favourites, otherwise the matching built-in asset is loaded.
 */
package com.velrerel.quizbank.ui

import android.content.Context
import com.velrerel.quizbank.data.WORD_BOOKS
import com.velrerel.quizbank.data.WordEntry
import com.velrerel.quizbank.data.WordPrefs
import com.velrerel.quizbank.data.WordRepo

internal class WordStudyListLoader(
    private val book: String,
    private val ctx: Context,
) {
    suspend fun load(): List<WordEntry> {
        val idx = WordPrefs.selfBookIndex(book)
        return if (idx != null) {
            // A self-made book holds only the favourited words taken from the full list
            val favs = WordPrefs.favsOf(idx)
            WordRepo.loadBook(ctx, "words_all.jsonz").filter { it.word in favs }
        } else {
            // An id with no match in WORD_BOOKS falls back to the full list.
            val asset = WORD_BOOKS.firstOrNull { it.id == book }?.asset ?: "words_all.jsonz"
            WordRepo.loadBook(ctx, asset)
        }
    }
}
