package com.velrerel.quizbank.ui

import android.content.Context

import com.velrerel.quizbank.data.WORD_BOOKS
import com.velrerel.quizbank.data.WordEntry
import com.velrerel.quizbank.data.WordPrefs
import com.velrerel.quizbank.data.WordRepo

// A self-made book has no asset of its own; it holds the favourites picked from the full word list.
internal fun loadWordsForBook(book: String, ctx: Context): List<WordEntry> {
    // A non-null index marks the book as self-made, so its words come from the saved favourites.
    val selfIdx = WordPrefs.selfBookIndex(book)
    return if (selfIdx != null) {
        val favs = WordPrefs.favsOf(selfIdx)
        // Keeps only entries whose word is in the favourites; an empty favourites set gives an
        // empty list.
        WordRepo.loadBook(ctx, "words_all.jsonz").filter { it.word in favs }
    } else {
        // An id not found in WORD_BOOKS falls back to the full word list.
        WordRepo.loadBook(ctx, WORD_BOOKS.firstOrNull { it.id == book }?.asset ?: "words_all.jsonz")
    }
}
