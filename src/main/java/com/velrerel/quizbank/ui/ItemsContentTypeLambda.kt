/*
 * Maps a list index to the content type of the item at that position, so the list can reuse
 * compositions of items of the same type.
 */
package com.velrerel.quizbank.ui

internal class ItemsContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Like the key lambda, but maps the index to the item's content type.
     */
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
