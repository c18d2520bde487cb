/*
 * Builds the self word bank screen's scrolling body as one LazyColumn. It shows book tabs and
 * study/review buttons first. For any book except index 0 it then shows a whole-library search,
 * whose hits can be added to the current book, and import cards. Sort choice, selection controls,
 * bulk actions and the current book's word list follow. All state lives in MutableState holders
 * owned by the caller and passed down unchanged, so helpers write into them and the column
 * recomposes from the new values.
 */
package com.velrerel.quizbank.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.velrerel.quizbank.data.WordEntry
import kotlinx.coroutines.CoroutineScope

@Composable internal fun WordSelfBankScreenContent(pad: PaddingValues, ctx: Context, onStudy: (String) -> Unit, onReview: (String) -> Unit, results: List<WordEntry>, scope: CoroutineScope, favWords: List<String>, allSelected: Boolean, wordMap: Map<String, WordEntry>, names: androidx.compose.runtime.MutableState<List<String>>, currentBook: androidx.compose.runtime.MutableState<Int>, favs: androidx.compose.runtime.MutableState<Set<String>>, selected: androidx.compose.runtime.MutableState<Set<String>>, selectionMode: androidx.compose.runtime.MutableState<Boolean>, renameTarget: androidx.compose.runtime.MutableState<Int?>, query: androidx.compose.runtime.MutableState<String>, sortMode: androidx.compose.runtime.MutableState<SortMode>, confirmDeleteStep: androidx.compose.runtime.MutableState<Int>, confirmClear: androidx.compose.runtime.MutableState<Boolean>) {
    LazyColumn(modifier = Modifier.fillMaxSize().padding(pad), contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // BookTabsItem returns a function that is run on the list scope itself, so it can emit its
        // own items instead of being wrapped in one item block; FavoriteRowItem works the same
        // way.
        BookTabsItem(names, currentBook, favs, selected, selectionMode, renameTarget)(this)
        item { WordSelfBankButtonRow(ctx, onStudy, onReview, currentBook)(this) }
        // Book 0 gets no search or import section, only a hint that words marked while studying or
        // looking up land here; its sort, bulk actions and list still follow below.
        if (currentBook.value != 0) {
            item { Text("搜索全库（点 + 归入当前本）", color = MaterialTheme.colorScheme.onSurface, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium) }
            item { WordSelfBankSearchField(query)(this) }
            // A blank or whitespace-only query shows nothing at all, neither results nor the
            // not-found line.
            if (query.value.isNotBlank()) {
                if (results.isEmpty()) { item {
                    Text(
                        "（未找到）",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                } } else {
                    // Keys are the entry words marked "+", apart from the favourite rows' keys below
                    // (a word both found and in the book). Two results with the same word would give
                    // duplicate keys, which LazyColumn rejects with an exception.
                    items(count = results.size, key = { "+" + results[it].word }) { idx -> WordSelfBankResultRowItem(results, ctx, favs, currentBook, selected, names)(this, idx) }
                }
            }
            item { WordSelfBankImportTitle(names, currentBook)(this) }
            item { ImportCardItem(scope, ctx, currentBook, favs)(this) }
            // IMPORT_BOOKS rows carry no key, so they are keyed by position in that list.
            items(count = IMPORT_BOOKS.size) { idx -> WordSelfBankImportBookItem(IMPORT_BOOKS, scope, ctx, currentBook, favs)(this, idx) }
        } else { item { Text("背词、查词时点「生词本」标记的单词都在这里。", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium) } }
        item { SortModeItem(sortMode)(this) }
        // Skipped when the book is empty, so selection controls only appear when there is
        // something to select.
        if (favWords.isNotEmpty()) { FavoriteRowItem(allSelected, favWords, selectionMode, selected)(this) }
        // Gets the same holders as the clear button, which sets confirmClear to open the clear
        // prompt and resets the book's state on confirm.
        item { BulkActions(ctx, selected, confirmDeleteStep, currentBook, favs, confirmClear) }
        item { FavTitle(currentBook, names, favWords) }
        if (favWords.isEmpty()) { item {
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(10.dp),
                        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant),
                    ) { Text("该本为空，可在上方搜索后点「+」归入。", modifier = Modifier.padding(14.dp), color = MaterialTheme.colorScheme.onSurfaceVariant) }
        } } else {
            // Each word is its own key, so favWords must not hold the same word twice; wordMap
            // supplies the entry shown for each word.
            items(count = favWords.size, key = { favWords[it] }) { idx -> WordSelfBankFavRowItem(favWords, wordMap, selected, selectionMode)(this, idx) }
        }
    }
}
