package com.velrerel.quizbank.data.db

import androidx.room.Entity

/** 学习进度 */
@Entity(tableName = "progress", primaryKeys = ["bankId", "itemId"])
data class ProgressRow(
    val bankId: String, val itemId: String,
    val lastIndex: Int = 0, val doneCount: Int = 0,
    val correctCount: Int = 0, val totalCount: Int = 0,
    val updatedAt: Long = 0
)
