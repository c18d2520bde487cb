/*
 * Builds a section-title item: a fixed prefix followed by the number of search hits.
 */
package com.velrerel.quizbank.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.velrerel.quizbank.data.SearchHit

/**
 * hits.value is read inside the composable, so the count follows later writes to the state.
 */
internal fun hitCountTitleItem(
    hits: MutableState<List<SearchHit>>,
): @Composable LazyItemScope.() -> Unit = {
    SectionTitle("\u9898\u76ee\u547d\u4e2d \u00b7 " + hits.value.size)
}
