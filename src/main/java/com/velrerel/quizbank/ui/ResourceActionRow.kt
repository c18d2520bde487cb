/*
 * Lays out one lazy-list item as a row of two equal-width buttons: a filled one that passes the
 * shared state holders to downloadAll and an outlined one that passes them to checkUpdate. The
 * busy and checking flags are read during composition, so a change to either one recomposes the
 * row and refreshes both buttons.
 */
package com.velrerel.quizbank.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.velrerel.quizbank.api.ResourcePkg
import kotlinx.coroutines.CoroutineScope

class ResourceActionRow(
    private val ctx: Context,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val pkgs: MutableState<List<ResourcePkg>>,
    private val progress: SnapshotStateMap<String, Float>,
    private val tick: MutableState<Int>,
    private val checking: MutableState<Boolean>,
) {
    @Composable
    fun LazyItemScope.Content() {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Button(
                onClick = { downloadAll(ctx, scope, busy, pkgs, progress, tick) },
                modifier = Modifier.weight(1f),
                enabled = !busy.value && !checking.value,
            ) {
                DownloadLabel(busy)
            }
            OutlinedButton(
                onClick = { checkUpdate(scope, checking, busy, progress, ctx, pkgs, tick) },
                modifier = Modifier.weight(1f),
                enabled = !busy.value && !checking.value,
            ) {
                // Label is a member extension on RowScope, so it needs cb as its dispatch
                // receiver; apply supplies cb, and the Row content lambda supplies RowScope.
                val cb = CheckButtonLabel(checking)
                cb.apply { Label() }
            }
        }
    }
}
