/*
 * Turns a per-item content-type function into an index-based one by looking up the item.
 */
package com.velrerel.quizbank.ui

// 按索引取 item 的 contentType
internal class ItemContentTypeOf(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
