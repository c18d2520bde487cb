package com.velrerel.quizbank.data.db

import androidx.room.Entity

/** 错题本，键为 (bankId, questionId)；status 0 新错题 / 1 复习中 / 2 已掌握；source 为来源（quiz、depth …）。 */
@Entity(tableName = "wrong_book", primaryKeys = ["bankId", "questionId"])
data class WrongBook(
    val bankId: String,
    val questionId: String,
    val wrongCount: Int,
    val addedAt: Long,
    val updatedAt: Long,
    val status: Int,
    val source: String = "quiz"
)
