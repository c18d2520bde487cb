/*
 * Shows the seconds remaining while left is positive, and the request-code label once it reaches
 * zero or below.
 */
package com.velrerel.quizbank.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
private fun RowScope.ResendButtonText(left: MutableState<Int>) {
    Text(if (left.value > 0) "${left.value}s" else "获取验证码")
}
