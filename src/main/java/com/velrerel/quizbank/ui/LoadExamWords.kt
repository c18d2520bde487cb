/*
 * Chooses the words for an exam: a self-made book gives the full list filtered to its favourites,
 * while any other book loads its own asset.
 */
package com.velrerel.quizbank.ui

import android.content.Context
import com.velrerel.quizbank.data.WORD_BOOKS
import com.velrerel.quizbank.data.WordEntry
import com.velrerel.quizbank.data.WordPrefs
import com.velrerel.quizbank.data.WordRepo

suspend fun loadExamWords(book: String, ctx: Context): List<WordEntry> {
    val selfIdx = WordPrefs.selfBookIndex(book)
    if (selfIdx != null) {
        val favs = WordPrefs.favsOf(selfIdx)
        return WordRepo.loadBook(ctx, "words_all.jsonz").filter { favs.contains(it.word) }
    }
    // A book id not found in WORD_BOOKS falls back to the full list.
    return WordRepo.loadBook(ctx, WORD_BOOKS.firstOrNull { it.id == book }?.asset ?: "words_all.jsonz")
}
