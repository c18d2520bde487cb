/*
 * Shows the backup list or an empty-state prompt, passing the shared busy, dialog and refresh
 * states to doRestore when a file is tapped.
 */
package com.velrerel.quizbank.ui

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.io.File
import kotlinx.coroutines.CoroutineScope

// Lists the available backup files; tapping one restores from it.
@Composable
internal fun MineScreenBackupsContent(
    backups: MutableState<List<File>>,
    context: Context,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    restoreDialog: MutableState<Boolean>,
    refresh: MutableState<Int>,
) {
    // An empty list shows a prompt to make a backup first instead of an empty column.
    if (backups.value.isEmpty()) {
        Text("还没有备份文件，请先做一次「数据备份」。")
    } else {
        Column {
            backups.value.forEach { file ->
                Text(
                    "${file.name} · ${file.length() / 1024} KB",
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { doRestore(scope, busy, restoreDialog, context, refresh, file) }
                        .padding(vertical = 8.dp),
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }
}
