/*
 * Immutable dictionary value with a meaning and Am and En phonetic and audio strings.
 */
package com.velrerel.quizbank.data

data class DictEntry(
    val meaning: String,
    val phoneticAm: String,
    val phoneticEn: String,
    val audioAm: String,
    val audioEn: String
)
