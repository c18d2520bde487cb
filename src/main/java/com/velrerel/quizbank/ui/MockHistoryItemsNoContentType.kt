/*
 * Returns null for every item, so all items share one content type.
 */
package com.velrerel.quizbank.ui

object MockHistoryItemsNoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
