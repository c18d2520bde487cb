/*
 * Turns a per-item content-type function into a per-position lambda.
 */
package com.velrerel.quizbank.ui

private fun WrongBookItemsContentType(items: List<String>, contentType: (String) -> Any) = { idx: Int -> contentType(items[idx]) }
