package com.velrerel.quizbank.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
internal fun LazyItemScope.DepthEntryItem(
    onOpenDepth: (String) -> Unit,
    bankId: String,
) {
  // Keyed on onOpenDepth and bankId, so the click lambda is rebuilt only when either changes.
  val onClick = remember(onOpenDepth, bankId) { { onOpenDepth(bankId) } }
  DepthEntryCard(onClick = onClick)
}
