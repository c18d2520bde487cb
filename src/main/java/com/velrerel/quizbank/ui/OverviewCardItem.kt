package com.velrerel.quizbank.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.velrerel.quizbank.data.Stat

@Composable
internal fun LazyItemScope.OverviewCardItem(
    total: Int,
    stat: Stat?,
) {
  // Stat may be null and is passed to OverviewCard unchanged.
  OverviewCard(total = total, stat = stat)
}
