/*
 * Supplies a text button that overwrites the shared code state with cleaned clipboard text.
 */
package com.velrerel.quizbank.ui

import android.content.ClipboardManager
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
        // The click runs outside composition, and its write to code recomposes whatever reads that
        // state.
        TextButton(
            onClick = { pasteFromClipboard(context, code) },
            content = { Text("粘贴") },
        )
    }
}

/** 读剪贴板第一条文本，经 [sanitizeCode] 整理后替换整个兑换码；剪贴板为空或非文本时不变。 */
private fun pasteFromClipboard(ctx: Context, code: MutableState<String>) {
    // A missing clipboard service, a null primary clip or a null item text each ends the chain
    // before the assignment. Only the first item is read, even when the clip holds several.
    ctx.getSystemService(ClipboardManager::class.java)
        ?.primaryClip?.getItemAt(0)?.text?.toString()?.let { code.value = sanitizeCode(it) }
}
