/*
 * Shows the download button's label, switching to an in-progress text while the shared downloading
 * flag is true.
 */
package com.velrerel.quizbank.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// 下载按钮文字
@Composable
internal fun RowScope.DownloadLabel(downloading: MutableState<Boolean>) {
    Text(if (downloading.value) "下载中…" else "立即下载")
}
