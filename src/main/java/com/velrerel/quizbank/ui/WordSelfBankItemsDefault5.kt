/*
 * Ignores its argument and returns null for every input value.
 */
package com.velrerel.quizbank.ui

internal object WordSelfBankItemsDefault5 : (Any?) -> Nothing? {

    override operator fun invoke(p0: Any?): Nothing? {
        return null
    }
}
