/*
 * Maps a list index to the key of the item at that position by applying key; an index outside
 * items throws.
 */
package com.velrerel.quizbank.ui

internal class ItemsKeyLambda(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Maps a list index to its item's key; index must be within items.
     */
    override fun invoke(index: Int): Any? = key.invoke(items[index])
}
