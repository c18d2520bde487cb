/*
 * Renders the send button's text from a shared sending flag.
 */
package com.velrerel.quizbank.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
private fun RowScope.SendButtonLabel(sending: MutableState<Boolean>) {
    // Reading the state here recomposes the label whenever the flag changes.
    Text(if (sending.value) "发送中" else "发送")
}
