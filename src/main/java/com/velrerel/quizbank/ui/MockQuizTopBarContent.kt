package com.velrerel.quizbank.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * idx is zero-based; idx 0 of total 20 shows as 第 1 / 20 题.
 */
private class MockQuizTopBarContent(
    val title: String, val total: Int,
    val fmt: (Int) -> String, val remainSec: MutableState<Int>,
    val idx: MutableState<Int>, val onBack: () -> Unit,
) {
    @Composable
    operator fun invoke() = QuizTopBar(
        title,
        "第 ${idx.value + 1} / $total 题 · 倒计时 ${fmt(remainSec.value)}",
        onBack,
    )
}
