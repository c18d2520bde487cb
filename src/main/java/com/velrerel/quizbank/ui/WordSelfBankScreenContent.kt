package com.velrerel.quizbank.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.velrerel.quizbank.data.WordEntry
import kotlinx.coroutines.CoroutineScope

/**
 * Sections appear in a fixed order; the search, import and result sections exist only when a book
 * is chosen, while the sort, mode, select and favourites sections are always shown.
 */
@Composable internal fun WordSelfBankScreenContent(pad: PaddingValues, ctx: Context, onStudy: (String) -> Unit, onReview: (String) -> Unit, results: List<WordEntry>, scope: CoroutineScope, favWords: List<String>, allSelected: Boolean, wordMap: Map<String, WordEntry>, names: androidx.compose.runtime.MutableState<List<String>>, currentBook: androidx.compose.runtime.MutableState<Int>, favs: androidx.compose.runtime.MutableState<Set<String>>, selected: androidx.compose.runtime.MutableState<Set<String>>, selectionMode: androidx.compose.runtime.MutableState<Boolean>, renameTarget: androidx.compose.runtime.MutableState<Int?>, query: androidx.compose.runtime.MutableState<String>, sortMode: androidx.compose.runtime.MutableState<SortMode>, confirmDeleteStep: androidx.compose.runtime.MutableState<Int>, confirmClear: androidx.compose.runtime.MutableState<Boolean>) {
    LazyColumn(modifier = Modifier.fillMaxSize().padding(pad), contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item { WordSelfBankScreenHeader(names, currentBook, favs, selected, selectionMode, renameTarget) }
        item { WordSelfBankScreenToolbar(ctx, onStudy, onReview, currentBook) }
        // Book 0 skips search, actions, bulk and import items and shows a single alternative item
        // instead.
        if (currentBook.value != 0) {
            item(content = ComposableSingletonsWordSelfBankScreenKt.lambda3)
            item { WordSelfBankScreenSearchField(query) }
            // Results are listed only for a non-blank query; an empty result set shows one
            // placeholder item.
            if (query.value.isNotBlank()) {
                if (results.isEmpty()) { item(content = ComposableSingletonsWordSelfBankScreenKt.lambda5) } else {
                    // Keys are the entry words, so two results with the same word would give
                    // duplicate keys, which LazyColumn rejects with an exception.
                    items(count = results.size, key = { results[it].word }) { idx -> WordResultItem(results, ctx, favs, currentBook, selected, names, idx) }
                }
            }
            item { WordSelfBankScreenActions(names, currentBook) }
            item { WordSelfBankScreenBulk(scope, ctx, currentBook, favs) }
            // Import items have no key, so they are identified by position.
            items(count = IMPORT_BOOKS.size) { idx -> ImportBookItem(IMPORT_BOOKS, scope, ctx, currentBook, favs, idx) }
        } else { item(content = ComposableSingletonsWordSelfBankScreenKt.lambda6) }
        item { WordSelfBankScreenSortRow(sortMode) }
        if (favWords.isNotEmpty()) { item { WordSelfBankScreenFavBar(allSelected, favWords, selectionMode, selected) } }
        item { WordSelfBankScreenModeRow(ctx, selected, confirmDeleteStep, currentBook, favs, confirmClear) }
        item { WordSelfBankScreenSelectRow(favWords, names, currentBook) }
        if (favWords.isEmpty()) { item(content = ComposableSingletonsWordSelfBankScreenKt.lambda8) } else {
            // Each favourite string is its key; the list must hold no duplicates.
            items(count = favWords.size, key = { favWords[it] }) { idx -> FavWordItem(favWords, wordMap, selected, selectionMode, idx) }
        }
    }
}
