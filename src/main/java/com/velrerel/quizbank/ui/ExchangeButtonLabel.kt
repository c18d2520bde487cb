/*
 * Draws the exchange button's inner content from a shared busy flag: a spinner, a gap and an
 * in-progress label while busy, otherwise the plain label. The flag is read during composition, so
 * changing it redraws the label.
 */
package com.velrerel.quizbank.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

private class ExchangeButtonLabel(
    private val busy: MutableState<Boolean>,
) {

    @Composable
    operator fun invoke(scope: RowScope) {
        if (busy.value) {
            // The 18dp size with a 2dp stroke keeps it small beside text, and onPrimary keeps it
            // visible against a primary-colored button.
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                color = MaterialTheme.colorScheme.onPrimary,
                strokeWidth = 2.dp,
            )
            // Keeps the spinner and label 8dp apart.
            Spacer(Modifier.width(8.dp))
            Text("兑换中…")
        } else {
            Text("兑换")
        }
    }
}
