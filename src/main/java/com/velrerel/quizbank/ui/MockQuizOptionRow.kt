/*
 * Renders one answer option as a padded row: a bold letter, tinted primary when sel is true and
 * onSurfaceVariant otherwise, followed by the option text drawn through ListenOptionContent.
 */
package com.velrerel.quizbank.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Only the letter's color follows sel, because ListenOptionContent receives no selection flag, so
 * any wider highlight must come from the caller's container.
 */
@Composable
internal fun optionContent(
    sel: Boolean, letter: String, text: String,
) {
        // The body's weight(1f) gives it all the width left after the letter, which keeps its
        // natural width at the start.
        Row(
            modifier = Modifier.padding(12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // 字母，选中高亮
            Text(
                text = letter,
                style = MaterialTheme.typography.labelMedium,
                color = if (sel) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                fontWeight = FontWeight.Bold,
            )
            // 正文
            ListenOptionContent(
                text = text,
                modifier = Modifier.weight(1f).padding(start = 10.dp),
            )
        }
}
