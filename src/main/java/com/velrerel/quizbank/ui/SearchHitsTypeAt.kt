/*
 * Turns a list position into the content type of the item there.
 */
package com.velrerel.quizbank.ui

internal class SearchHitsTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : ((Int) -> Any?) {
    override fun invoke(index: Int): Any? =
        contentType(items[index])
}
