/*
 * Holds a verse and its source as two strings, compared by value.
 */
package com.velrerel.quizbank.ui

internal data class Caption(val verse: String, val source: String)
