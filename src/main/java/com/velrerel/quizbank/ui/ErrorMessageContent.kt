/*
 * Shows a message string as padded text in the error-container foreground color; it is private and
 * extends ColumnScope, so it can only be called inside a Column in this file.
 */
package com.velrerel.quizbank.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
private fun ColumnScope.ErrorMessage(m: String) {
    Text(m, modifier = Modifier.padding(16.dp),
        color = MaterialTheme.colorScheme.onErrorContainer)
}
