/*
 * Turns a per-record key function into an index-based one by looking up items[index].
 */
package com.velrerel.quizbank.ui

import com.velrerel.quizbank.data.db.MockRecord

class MockHistoryItemsKey(
    private val key: (MockRecord) -> Any,
    private val items: List<MockRecord>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
