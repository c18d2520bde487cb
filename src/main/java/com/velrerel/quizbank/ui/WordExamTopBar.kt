/*
 * Shows the exam top bar, titled for either review mode or plain exam mode.
 */
package com.velrerel.quizbank.ui

import androidx.compose.runtime.Composable

@Composable
fun WordExamTopBar(review: Boolean, onBack: () -> Unit) {
    QuizTopBar(if (review) "温故知新" else "应试模式", onBack = onBack)
}
