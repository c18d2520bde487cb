/*
 * Turns a list index into the key of the bank item at that index.
 */
package com.velrerel.quizbank.ui

internal class BanksKeyAt(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : ((Int) -> Any) {
    override fun invoke(index: Int): Any =
        key(items[index])
}
