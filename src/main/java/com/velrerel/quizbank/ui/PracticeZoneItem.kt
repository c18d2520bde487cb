package com.velrerel.quizbank.ui

import android.content.Context

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.velrerel.quizbank.data.CatItem
import com.velrerel.quizbank.data.Catalog

@Composable
internal fun LazyItemScope.PracticeZoneItem(
    c: Catalog,
    allBank: CatItem,
    onStart: (String, String, String, String) -> Unit,
    onOpenSub: (String, String) -> Unit,
    onOpenMockHistory: (String) -> Unit,
    requireVip: (() -> Unit) -> Unit,
    ctx: Context,
) {
  // This is a pure pass-through to PracticeZone, with every argument, including requireVip and
  // ctx, forwarded unchanged.
  PracticeZone(
    c = c,
    allBank = allBank,
    onStart = onStart,
    onOpenSub = onOpenSub,
    onOpenMockHistory = onOpenMockHistory,
    requireVip = requireVip,
    ctx = ctx,
  )
}
