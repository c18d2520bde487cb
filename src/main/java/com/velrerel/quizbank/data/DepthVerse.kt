/*
 * Immutable record of a verse with its note and source string.
 */
package com.velrerel.quizbank.data

data class DepthVerse(
    val verse: String, val note: String, val src: String
)
