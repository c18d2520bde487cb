package com.velrerel.quizbank.ui

import android.content.Context

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** 点按后调用 [pasteFromClipboard] 的按钮。 */
private class PasteButton(
    private val context: Context,
    private val code: MutableState<String>,
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        // The code state object itself is passed to pasteFromClipboard, not its current value.
        TextButton(
            onClick = { pasteFromClipboard(context, code) },
            content = { Text("粘贴") },
        )
    }
}
