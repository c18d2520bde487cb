/*
 * Takes any item and always returns null, whatever argument it is given.
 */
package com.velrerel.quizbank.ui

import kotlin.jvm.internal.Lambda

// Default item content type: none
private object ItemsDefaultLambda : Lambda<Nothing?>(1), ((Any?) -> Nothing?) {
    override fun invoke(p1: Any?): Nothing? {
        return null
    }
}
