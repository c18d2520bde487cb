package com.velrerel.quizbank.data

/** 听说数据：章 + 题。 */
data class ListeningData(
    val total: Int,
    val chapters: List<ListeningChapter>,
    val questions: List<ListeningQuestion>,
    val presetDeletedIds: List<String> = emptyList()
)
