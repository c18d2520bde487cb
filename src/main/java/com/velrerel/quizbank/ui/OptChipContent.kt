/*
 * Draws the inside of a selectable chip: an optional icon and then a one-line label, centred in a
 * row that fills the chip. Selection sets both the colour and the font weight.
 */
package com.velrerel.quizbank.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class OptChipContent(
    private val iconRes: Int?,
    private val selected: Boolean,
    private val label: String,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        Row(
            Modifier
                .fillMaxSize()
                .padding(horizontal = 4.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Icon and text share this tint, so they always match.
            val tint = if (selected) MaterialTheme.colorScheme.onPrimary
                       else MaterialTheme.colorScheme.onSurface
            // With no icon resource the spacer is also skipped, so the label stays centred with no
            // leading gap.
            if (iconRes != null) {
                QhIcon(iconRes, IconSize.Small, tint)
                Spacer(Modifier.width(4.dp))
            }
            // maxLines = 1 keeps long labels on one line, cut off, rather than wrapping.
            Text(label, maxLines = 1, fontSize = 14.sp,
                color = tint,
                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal)
        }
    }
}
