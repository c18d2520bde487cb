/*
 * Renders one search-result row by taking the entry at the given index and marking it faved when
 * its word is in the favourites set. It then hands ResultRow a toggle callback built from that
 * entry and the shared favourites, book, selection and names states.
 */
package com.velrerel.quizbank.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.velrerel.quizbank.data.WordEntry

// Item content for the search results list.
internal class WordSelfBankResultRowItem(private val items: List<WordEntry>, private val ctx: Context, private val favs: MutableState<Set<String>>, private val currentBook: MutableState<Int>, private val selected: MutableState<Set<String>>, private val names: MutableState<List<String>>) {


    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
                        val entry = items[i]
                        // Reading favs.value here subscribes this row to the favourites state, so
                        // a change to that set recomposes the row and updates its faved flag.
                        val isFav = entry.word in favs.value
                        // The click callback is rebuilt only when the context or entry changes.
                        val onClick = remember(ctx, entry) { WordSelfBankToggleAction(entry,
                                ctx, currentBook, favs, selected, names) }
                        ResultRow(entry = entry, faved = isFav, onToggle = onClick)
                    
    }
}
