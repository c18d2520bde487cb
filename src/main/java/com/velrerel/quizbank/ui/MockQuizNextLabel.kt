package com.velrerel.quizbank.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

private class MockQuizNextLabel(
    val total: Int, val idx: MutableState<Int>,
) {
    @Composable
    operator fun RowScope.invoke() {
        // The last index is total - 1: with total 10, idx 9 shows 交卷.
        Text(if (idx.value < total - 1) "下一题" else "交卷")
    }
}
