/*
 * Binds one word entry to toggle, passing the shared states and the entry's word on each call.
 */
package com.velrerel.quizbank.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.velrerel.quizbank.data.WordEntry

/**
 * Implementing Function0<Unit> lets an instance be passed wherever a () -> Unit is expected, such
 * as a click handler.
 */
internal class WordSelfBankToggleAction(
    private val entry: WordEntry,
    private val ctx: Context,
    private val currentBook: MutableState<Int>,
    private val favs: MutableState<Set<String>>,
    private val selected: MutableState<Set<String>>,
    private val names: MutableState<List<String>>,
) : Function0<Unit> {
    override fun invoke() {
        toggle(
            ctx,
            currentBook,
            favs,
            selected,
            names,
            entry.word,
        )
    }
}
