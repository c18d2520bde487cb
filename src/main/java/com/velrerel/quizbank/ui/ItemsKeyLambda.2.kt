/*
 * Maps a list index to the key of the item at that position by applying key; an index outside
 * items throws.
 */
package com.velrerel.quizbank.ui

import kotlin.jvm.internal.Lambda

private class ItemsKeyLambda(private val key: (Any?) -> Any?, private val items: List<Any?>) :
    Lambda<Any?>(1), ((Int) -> Any?) {
    override fun invoke(it: Int): Any? {
        return key(items[it])
    }
}
