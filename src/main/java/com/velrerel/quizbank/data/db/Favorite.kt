package com.velrerel.quizbank.data.db

import androidx.room.Entity

/**
 * 收藏，键为 (bankId, questionId)；note 可为空。
 */
@Entity(tableName = "favorite", primaryKeys = ["bankId", "questionId"])
data class Favorite(
    val bankId: String,
    val questionId: String,
    val createdAt: Long,
    val note: String? = null
)
