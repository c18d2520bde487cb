/*
 * Builds the quiz top bar's subtitle from the current state and passes it to QuizTopBar along with
 * the title, back callback and actions.
 */
package com.velrerel.quizbank.ui

import androidx.compose.runtime.Composable

@Composable
internal fun QuizTopBarContent(
    title: String,
    units: List<QuizUnit>,
    mock: Boolean,
    doneCount: Int,
    remainingMs: Long,
    index: Int,
    reviewing: Boolean,
    onBack: () -> Unit,
    actions: @Composable () -> Unit,
) {
    // index is zero-based, so index 0 of 20 units shows as "1 / 20"; reviewing takes precedence
    // over mock.
    QuizTopBar(
        title,
        // Subtitle: review position, or progress (plus remaining time in mock mode)
        if (reviewing) "回看 ${index + 1} / ${units.size}"
        else if (mock) "${index + 1} / ${units.size} · 已答 $doneCount · 剩余 ${fmtMs(remainingMs)}"
        else "${index + 1} / ${units.size} · 已做 $doneCount",
        onBack,
        actions,
    )
}
