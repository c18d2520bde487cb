/*
 * Renders a row of two buttons that are both disabled while busy is true. One exports learning
 * data off the main thread, then toasts either the saved path or a failure message. The other only
 * dismisses the delete prompt.
 */
package com.velrerel.quizbank.ui

import android.content.Context
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.velrerel.quizbank.data.ToastUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
internal fun ExportDeleteActionRow(
    busy: MutableState<Boolean>,
    showDelete: MutableState<Boolean>,
    ctx: Context,
    scope: CoroutineScope,
) {
    Row {
        TextButton(
            enabled = !busy.value,
            onClick = {
                busy.value = true
                scope.launch {
                    val path = withContext(Dispatchers.IO) {
                        exportDataPath()
                    }
                    // Runs after the IO block returns, so the flags reset only once the export
                    // finishes; a null path means the export failed.
                    busy.value = false
                    showDelete.value = false
                    ToastUtil.show(
                        ctx,
                        if (path != null) "已导出学习数据：$path" else "导出失败，请稍后重试",
                        true,
                    )
                }
            },
        ) { Text("导出学习数据") }

        TextButton(
            enabled = !busy.value,
            onClick = { showDelete.value = false },
        ) { Text("取消") }
    }
}
