/*
 * Adds one lazy-list item holding a row of book tabs. Labels come from names, and each tab's count
 * comes from WordPrefs. The class is itself a function over LazyListScope, so a caller invokes it
 * inside a lazy-list builder. Clicks write into the shared MutableState fields instead of
 * returning anything.
 */
package com.velrerel.quizbank.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.velrerel.quizbank.data.WordPrefs

/** 词书 Tab 行：四本词书各一个 Tab，点击切换词书，另一回调标记待重命名的词书 */
internal class BookTabsItem(
    private val names: MutableState<List<String>>, private val currentBook: MutableState<Int>,
    private val favs: MutableState<Set<String>>, private val selected: MutableState<Set<String>>,
    private val selectionMode: MutableState<Boolean>, private val renameTarget: MutableState<Int?>,
) : (LazyListScope) -> Unit {
    override operator fun invoke(scope: LazyListScope) {
        scope.item {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            // The fixed range 0..3 needs names.value to have at least four entries, or the index
            // access throws.
            for (i in 0..3) {
                // The count is read from WordPrefs for every index, not from the favs state this
                // class holds.
                val name = names.value[i]; val count = WordPrefs.favsOf(i).size
                // remember(i) keeps one pair of click lambdas per tab index across recompositions.
                // They stay correct because they read the MutableState objects only when clicked.
                BookTab(
                    name, count, i == currentBook.value,
                    remember(i) { { switchBook(currentBook, favs, selected, selectionMode, i) } },
                    remember(i) { { renameTarget.value = i } },
                )
            }
        }
    }
    }
}
