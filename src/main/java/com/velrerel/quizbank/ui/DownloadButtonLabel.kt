/*
 * Renders a button row's label text, chosen by a shared downloading flag.
 */
package com.velrerel.quizbank.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp

internal class DownloadButtonLabel(
    private val downloading: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // Reading the state here makes a flag change recompose the label.
        Text(if (downloading.value) "准备中…" else "下载打印", fontSize = 16.sp)
    }
}
