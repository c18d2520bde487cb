/*
 * A content-type function that returns null for every item.
 */
package com.velrerel.quizbank.ui

// 列表条目默认不带 contentType
object NoContentType : (Any?) -> Any? {
    override fun invoke(it: Any?): Any? = null
}
