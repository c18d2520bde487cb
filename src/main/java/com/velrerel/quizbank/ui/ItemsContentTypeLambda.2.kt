/*
 * Maps a list index to the content type of the item at that position, so the list can reuse
 * compositions of items of the same type.
 */
package com.velrerel.quizbank.ui

import kotlin.jvm.internal.Lambda

private class ItemsContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : Lambda<Any?>(1), ((Int) -> Any?) {
    override fun invoke(it: Int): Any? {
        return contentType(items[it])
    }
}
