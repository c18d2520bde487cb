/*
 * Draws the quiz top bar for a category with no questions, showing the current title state and
 * sending back presses to onBack.
 */
package com.velrerel.quizbank.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class EmptyQuizTopBarContent(private val onBack: () -> Unit, private val title: MutableState<String>) {
    @Composable operator fun invoke() {
        QuizTopBar(
            title = title.value,
            sub = "该分类下还没有题目",
            onBack = onBack,
        )
    }
}
