/*
 * Renders the item at an index as a KnotRow; each item must be a KnotEntry or the cast throws.
 */
package com.velrerel.quizbank.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class KnotItemContent(private val items: List<*>, private val onStartSolve: (String, String, String, String) -> Unit) {
    @Composable
    operator fun invoke(scope: LazyItemScope, idx: Int) {
        val entry = items[idx] as KnotEntry
        KnotRow(entry, onStartSolve)
    }
}
