/*
 * Takes any item and always returns null, whatever argument it is given.
 */
package com.velrerel.quizbank.ui


// Default item content type: none
private object ItemsDefaultLambda : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
