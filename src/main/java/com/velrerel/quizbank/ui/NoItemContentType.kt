/*
 * Default content-type function that ignores its item and always returns null.
 */
package com.velrerel.quizbank.ui

// 默认 contentType：始终为 null
internal object NoItemContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
