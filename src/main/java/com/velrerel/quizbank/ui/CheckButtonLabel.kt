/*
 * Renders the update-check button's text from a shared checking flag.
 */
package com.velrerel.quizbank.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class CheckButtonLabel(private val checking: MutableState<Boolean>) {
    @Composable
    fun RowScope.Label() {
        // Reading checking.value here recomposes the label whenever the flag flips.
        Text(if (checking.value) "检查中…" else "检查更新")
    }
}
