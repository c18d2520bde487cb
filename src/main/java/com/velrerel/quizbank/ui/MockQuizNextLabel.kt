/*
 * Shows 下一题 while idx < total - 1, else 交卷; with total 5, idx 4 gives 交卷.
 */
package com.velrerel.quizbank.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun quizNextLabel(
    total: Int, idx: Int,
) {
        Text(if (idx < total - 1) "下一题" else "交卷")
}
