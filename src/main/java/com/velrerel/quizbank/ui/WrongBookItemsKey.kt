/*
 * Turns a per-item key function into a per-position key lambda.
 */
package com.velrerel.quizbank.ui

internal fun WrongBookItemsKey(items: List<String>, key: (String) -> Any) = { idx: Int -> key(items[idx]) }
