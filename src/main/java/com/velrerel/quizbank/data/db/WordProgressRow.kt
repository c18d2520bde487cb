package com.velrerel.quizbank.data.db

import androidx.room.Entity

/** 单词记忆进度（WordProgress 的存储形式），键为 (bookId, word)；state 为 WordState 名。 */
@Entity(tableName = "vocab_progress", primaryKeys = ["bookId", "word"])
data class WordProgressRow(
    val bookId: String,
    val word: String,
    val state: String,
    val consecutiveCorrect: Int,
    val intervalDays: Double,
    val easeFactor: Double,
    val reviewCount: Int,
    val lapses: Int,
    val nextReviewAt: Long?
)
