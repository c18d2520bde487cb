/*
 * Draws a full-width tappable settings row whose only effect is setting showDelete to true; the
 * deletion itself is left to whatever code observes that flag.
 */
package com.velrerel.quizbank.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.velrerel.quizbank.ui.theme.QuizColors

@Composable
internal fun ColumnScope.DeleteRowContent(
    showDelete: MutableState<Boolean>,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { showDelete.value = true }
            .padding(horizontal = 16.dp, vertical = 15.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = "注销账号",
            color = QuizColors.wrong,
            style = MaterialTheme.typography.bodyMedium,
        )
        // The weighted spacer absorbs all free width, pushing the second label to the row's right
        // edge.
        Spacer(Modifier.weight(1.0f))
        Text(
            text = "永久删除账号与云端数据 ›",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}
