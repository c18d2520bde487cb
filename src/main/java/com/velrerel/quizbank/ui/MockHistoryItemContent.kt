/*
 * Renders one MockRecord row of a lazy list; tapping it writes that record into the shared detail
 * state, where other code reading it can react.
 */
package com.velrerel.quizbank.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.velrerel.quizbank.data.db.MockRecord

class MockHistoryItemContent(
    private val items: List<MockRecord>,
    private val detailDelegate: MutableState<MockRecord?>,
) {
    @Composable
fun LazyItemScope.Content(index: Int) {
        val rec = items[index]
        MockHistoryItem(rec) { detailDelegate.value = rec }
    }
}
