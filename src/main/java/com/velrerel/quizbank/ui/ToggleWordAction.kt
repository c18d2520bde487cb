package com.velrerel.quizbank.ui

import androidx.compose.runtime.MutableState

// Click handler that adds the word to the selection or removes it if already selected.
internal fun ToggleWordAction(w: String, selected: MutableState<Set<String>>): () -> Unit =
    {
        selected.value = if (selected.value.contains(w)) selected.value - w else selected.value + w
    }
