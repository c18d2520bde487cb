/*
 * Renders a lazy-list card that holds a single setting row for syncing cloud data. The item keeps
 * no state of its own. It passes its context, login callback, coroutine scope and the shared busy
 * and refresh MutableState holders unchanged to doSync. Anything doSync writes to those holders is
 * therefore seen by every other composable that reads the same instances.
 */
package com.velrerel.quizbank.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

internal class MineSyncCardItem(
    private val context: Context,
    private val onOpenLogin: () -> Unit,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val refresh: MutableState<Int>
) {
    @Composable
    fun LazyItemScope.invoke() {
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
        ) {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = androidx.compose.ui.Alignment.Start) {
                // doSync runs only when SettingRow invokes this lambda, not while the card is
                // being composed.
                SettingRow("立即同步云端数据", { doSync(context, onOpenLogin, scope, busy, refresh) })
            }
        }
    }
}
