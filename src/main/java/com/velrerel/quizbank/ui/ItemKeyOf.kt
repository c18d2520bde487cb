/*
 * Maps a list index to its item's key using the supplied function.
 */
package com.velrerel.quizbank.ui

// 按索引取 item 的 key
internal class ItemKeyOf(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
