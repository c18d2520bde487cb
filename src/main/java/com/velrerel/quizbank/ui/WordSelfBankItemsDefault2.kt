/*
 * Turns an index into the key computed from the list element there.
 */
package com.velrerel.quizbank.ui

internal class WordSelfBankItemsDefault2(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {

    override operator fun invoke(p0: Int): Any? {
        return key(items[p0])
    }
}
