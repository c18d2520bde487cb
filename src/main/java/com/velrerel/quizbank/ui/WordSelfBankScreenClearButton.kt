/*
 * Draws the red confirm button of the clear-book prompt; a tap passes all the book, favourite and
 * selection state to wordSelfBankScreenClearBook.
 */
package com.velrerel.quizbank.ui

import android.content.Context
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color

@Composable internal fun WordSelfBankScreenClearButton(ctx: Context, currentBook: androidx.compose.runtime.MutableState<Int>, favs: androidx.compose.runtime.MutableState<Set<String>>, selected: androidx.compose.runtime.MutableState<Set<String>>, selectionMode: androidx.compose.runtime.MutableState<Boolean>, confirmClear: androidx.compose.runtime.MutableState<Boolean>, names: androidx.compose.runtime.MutableState<List<String>>) {
    // The handler is remembered per ctx only; because it holds the state holders rather than their
    // values, the clear step reads their contents at tap time.
    TextButton(onClick = remember(ctx) { { wordSelfBankScreenClearBook(ctx, currentBook, favs, selected, selectionMode, confirmClear, names) } }, content = { Text("确定", color = Color.Red) })
}
