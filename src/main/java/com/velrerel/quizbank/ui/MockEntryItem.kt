package com.velrerel.quizbank.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
internal fun LazyItemScope.MockEntryItem(
    onOpenMock: (String) -> Unit,
    bankId: String,
    requireVip: (() -> Unit) -> Unit,
) {
  // requireVip wraps the navigation, so onOpenMock runs only if requireVip invokes the action it
  // is given.
  val onClick = remember(onOpenMock, bankId) { { requireVip { onOpenMock(bankId) } } }
  MockEntryCard(onClick = onClick)
}
