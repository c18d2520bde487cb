package com.velrerel.quizbank.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.velrerel.quizbank.data.WordEntry

// Item content for the favourites list: one row per saved word.
internal class WordSelfBankFavRowItem(private val items: List<String>, private val wordMap: Map<String, WordEntry>, private val selected: MutableState<Set<String>>, private val selectionMode: MutableState<Boolean>) {


    /**
     * Only the word, its entry and flags reach the row; the LazyItemScope parameter is not used.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
                        val w = items[i]
                        // Null when the word has no entry in wordMap; FavRow receives it as is,
                        // together with the raw word.
                        val entry = wordMap[w]
                        val isSelected = w in selected.value
                        // The toggle callback is rebuilt only when the word changes.
                        val onToggle = remember(w) { ToggleWordAction(w, selected) }
                        FavRow(entry = entry, word = w, selected = isSelected,
                               multi = selectionMode.value, onToggle = onToggle)
                    
    }
}
