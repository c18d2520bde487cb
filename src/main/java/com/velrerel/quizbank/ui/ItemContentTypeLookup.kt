/*
 * Maps a list index to the content type computed for the item there.
 */
package com.velrerel.quizbank.ui

class ItemContentTypeLookup(private val contentType: (Any?) -> Any?, private val items: List<*>) : kotlin.jvm.functions.Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        val item = items[index]
        return contentType(item)
    }
}
