package com.velrerel.quizbank.ui

import android.content.Context

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.velrerel.quizbank.data.Catalog

@Composable
internal fun LazyItemScope.FeatureZoneItem(
    c: Catalog,
    onStart: (String, String, String, String) -> Unit,
    requireVip: (() -> Unit) -> Unit,
    ctx: Context,
    onOpenWrongBook: (String) -> Unit,
    onOpenPrint: () -> Unit,
    showWeakDlg: MutableState<Boolean>,
) {
  val bankId = c.bankId
  // Remembered without keys, so this keeps writing to the showWeakDlg state object from the first
  // composition.
  val onShowWeak = remember { { showWeakDlg.value = true } }
  // Of the catalog, only bankId reaches FeatureZone.
  FeatureZone(
    bankId = bankId, 
    onStart = onStart, 
    requireVip = requireVip, 
    onShowWeak = onShowWeak, 
    ctx = ctx, 
    onOpenWrongBook = onOpenWrongBook, 
    onOpenPrint = onOpenPrint,
  )
}
