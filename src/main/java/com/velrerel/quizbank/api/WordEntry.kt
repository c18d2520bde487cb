package com.velrerel.quizbank.api

/** 生词本条目。 */
data class WordEntry(
    val word: String,
    val meaning: String,
    val phoneticAm: String = "",
    val phoneticEn: String = "",
    val audioMd5Am: String = "",
    val audioMd5En: String = "",
    val tags: List<String> = emptyList(),
)
