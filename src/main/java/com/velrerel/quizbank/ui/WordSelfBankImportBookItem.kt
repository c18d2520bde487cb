package com.velrerel.quizbank.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope

// Item content for the importable books list; items are (book id, book name) pairs.
internal class WordSelfBankImportBookItem(private val items: List<Pair<String, String>>,
    private val scope: CoroutineScope, private val ctx: Context,
    private val currentBook: MutableState<Int>, private val favs: MutableState<Set<String>>) {


    /**
     * The LazyItemScope parameter shadows the CoroutineScope field, so this.scope below refers to
     * the field.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
                        // bid keys the remembered callback and is passed to the import; bname is
                        // only displayed.
                        val (bid, bname) = items[i]
                        // The click callback is rebuilt only when the book id, coroutine scope or context changes.
                        val onClick = remember(bid, this.scope, ctx) { BookImportClick(this.scope, bid, ctx, currentBook,
                                favs) }
                        ImportCard(title = bname, onClick = onClick)
                    
    }
}
