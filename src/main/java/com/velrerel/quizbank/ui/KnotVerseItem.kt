/*
 * Draws KnotVerse from a state's current value; reading it here makes the item recompose whenever
 * that state changes.
 */
package com.velrerel.quizbank.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.velrerel.quizbank.domain.JudgementLine

private class KnotVerseItem(private val verse: MutableState<JudgementLine>) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        KnotVerse(verse.value)
    }
}
