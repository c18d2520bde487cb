/*
 * Shows a small hint under the code field: a paste prompt while the code is empty, otherwise a
 * length count against 16, tinted with the theme's right color only when the length is exactly 16.
 */
package com.velrerel.quizbank.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.velrerel.quizbank.ui.theme.QuizColors

private class CodeHintText(
    private val code: MutableState<String>,
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        val text = if (code.value.isEmpty()) {
            "从官网复制的码可直接点右侧「粘贴」，会自动去掉空格和横线"
        } else {
            "${code.value.length}/16"
        }
        // Only an exact match changes the color, so 17 characters show "17/16" in the normal
        // variant color.
        val color = if (code.value.length == 16) {
            QuizColors.right
        } else {
            MaterialTheme.colorScheme.onSurfaceVariant
        }
        Text(text, color = color, style = MaterialTheme.typography.labelSmall)
    }
}
