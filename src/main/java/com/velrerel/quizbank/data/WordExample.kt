package com.velrerel.quizbank.data

/** 例句。 */
data class WordExample(
    val en: String,
    val cn: String = "",
    val audio: String = "",
    val src: String = "",
)
