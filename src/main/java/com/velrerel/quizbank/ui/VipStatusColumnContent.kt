/*
 * Builds the VIP status block: a crown icon centered at the top, then either a small spinner or a
 * centered status line derived from the profile's VIP expiry. Both the loading flag and the
 * profile are read during composition, so a change to either redraws the block.
 */
package com.velrerel.quizbank.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.velrerel.quizbank.api.Profile

internal class VipStatusColumnContent(
    private val loading: MutableState<Boolean>,
    private val profile: MutableState<Profile?>,
) {

    @Composable
    operator fun invoke(scope: ColumnScope) {
        // Fills the available width with 22dp of space above and below, and stacks children from
        // the top, centered horizontally.
        Column(
            modifier = Modifier.fillMaxWidth().padding(vertical = 22.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            QhIcon(QhIcons.Crown, 34.dp)
            // While loading is true, the spinner replaces the text even if a profile is already
            // present.
            if (loading.value) {
                // The 12dp top padding separates the spinner from the icon, and the 20dp size with
                // a 2dp stroke keeps it small.
                CircularProgressIndicator(
                    modifier = Modifier.padding(top = 12.dp).size(20.dp),
                    strokeWidth = 2.dp,
                )
            } else {
                // With no profile loaded, null is passed to vipStatusText, so the line still
                // renders before a profile arrives.
                Text(
                    vipStatusText(profile.value?.vipExpireAt),
                    Modifier.padding(top = 10.dp),
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.titleMedium,
                )
            }
        }
    }
}
