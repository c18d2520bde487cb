/*
 * Adapts a per-record contentType function to the index-based form by looking up items[index].
 */
package com.velrerel.quizbank.ui

import com.velrerel.quizbank.data.db.MockRecord

class MockHistoryItemsContentType(
    private val contentType: (MockRecord) -> Any?,
    private val items: List<MockRecord>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
