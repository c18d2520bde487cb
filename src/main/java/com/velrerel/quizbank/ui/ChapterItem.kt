package com.velrerel.quizbank.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Expansion state is shared by all chapters and keyed by navId. A new set is assigned each time,
 * so the state change triggers recomposition.
 */
internal class ChapterItem(private val mastery: ChapterMastery, private val onOpenQuestion: (Int) -> Unit, private val expanded: MutableState<Set<String>>) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        val open = expanded.value.contains(mastery.navId)
        // Toggles this chapter's id in the set of expanded chapters
        val toggle: () -> Unit = { expanded.value = expanded.value.let { if (mastery.navId in it) it - mastery.navId else it + mastery.navId } }
        ChapterSection(mastery, open, toggle, onOpenQuestion)
    }
}
