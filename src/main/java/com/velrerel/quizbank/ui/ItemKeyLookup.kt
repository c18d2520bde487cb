/*
 * Maps a list index to the key the key function derives from that item.
 */
package com.velrerel.quizbank.ui

// 按下标取条目的 key
class ItemKeyLookup(private val key: (Any?) -> Any, private val items: List<*>) : kotlin.jvm.functions.Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        val item = items[index]
        return key(item)
    }
}
