package com.velrerel.quizbank.data

/**
 * Five non-null strings. As a data class, equality and hashCode compare all five fields.
 */
data class DictEntry(
    val t: String,
    val am: String,
    val en: String,
    val ama: String,
    val ena: String
)
