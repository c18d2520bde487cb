/*
 * Room entity storing one row per answer. The composite index on bankId, questionId and answeredAt
 * serves lookups by question ordered by time.
 */
package com.velrerel.quizbank.data.db

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/** 单次作答记录。 */
@Entity(
    tableName = "answer_log",
    indices = [Index("bankId", "questionId", "answeredAt")]
)
/**
 * graded and correct are plain Int columns, while itemId and chosen may be null.
 */
data class AnswerLog(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val bankId: String,
    val questionId: String,
    val itemId: String?,
    val chosen: String?,
    val graded: Int,
    val correct: Int,
    val answeredAt: Long
)
