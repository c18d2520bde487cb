/*
 * Turns an index into the content type computed from the list element there.
 */
package com.velrerel.quizbank.ui

internal class WordSelfBankItemsDefault3(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {

    override operator fun invoke(p0: Int): Any? {
        return contentType(items[p0])
    }
}
