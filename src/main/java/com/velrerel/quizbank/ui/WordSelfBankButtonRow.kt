/*
 * Renders the study and review buttons for the user's own word book, with currentBook shared with
 * the caller. Each click reads that book's favourites from WordPrefs at the moment of the click.
 * An empty book gets a toast saying to add words first; otherwise the matching callback receives
 * the book's id.
 */
package com.velrerel.quizbank.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.velrerel.quizbank.data.ToastUtil
import com.velrerel.quizbank.data.WordPrefs

internal class WordSelfBankButtonRow(
    private val ctx: Context,
    private val onStudy: (String) -> Unit,
    private val onReview: (String) -> Unit,
    private val currentBook: MutableState<Int>,
) {
    /**
     * Both buttons take weight 1f, so they split the row width evenly after the 10 dp gap.
     */
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
            content = {
                Button(
                    onClick = {
                        if (WordPrefs.favsOf(currentBook.value).isEmpty()) {
                            // The same check guards both buttons, so a book with no favourites
                            // never reaches onStudy or onReview.
                            ToastUtil.show(ctx, "词本为空，先去添加单词")
                        } else {
                            // The id is the prefix self followed by the index, so book 2 yields
                            // self2.
                            onStudy("self${currentBook.value}")
                        }
                    },
                    modifier = Modifier.weight(1f),
                    content = { Text("学习") },
                )
                OutlinedButton(
                    onClick = {
                        if (WordPrefs.favsOf(currentBook.value).isEmpty()) {
                            ToastUtil.show(ctx, "词本为空，先去添加单词")
                        } else {
                            onReview("self${currentBook.value}")
                        }
                    },
                    modifier = Modifier.weight(1f),
                    content = { Text("复习") },
                )
            },
        )
    }
}
