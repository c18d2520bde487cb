package com.velrerel.quizbank.ui

import androidx.compose.runtime.Composable

/**
 * curIdx is zero-based; curIdx 0 of total 20 shows as 第 1 / 20 题.
 */
@Composable
internal fun MockQuizTopBar(
    title: String, total: Int,
    fmt: (Int) -> String, onBack: () -> Unit,
    curIdx: Int, remaining: Int,
) = QuizTopBar(
        title,
        "第 ${curIdx + 1} / $total 题 · 倒计时 ${fmt(remaining)}",
        onBack,
    )
