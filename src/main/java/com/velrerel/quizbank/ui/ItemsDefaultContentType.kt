/*
 * Supplies a content-type function that returns null for every item.
 */
package com.velrerel.quizbank.ui

internal object ItemsDefaultContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
