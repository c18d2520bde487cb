/*
 * Room table question_state holds exactly one row for each bankId and questionId pair, with a
 * separate index on bankId.
 */
package com.velrerel.quizbank.data.db

import androidx.room.Entity
import androidx.room.Index

/** 单题作答状态 */
@Entity(tableName = "question_state",
        primaryKeys = ["bankId", "questionId"],
        indices = [Index("bankId")])
data class QuestionState(
    val bankId: String, val questionId: String, val itemId: String?,
    val lastChosen: String?, val lastCorrect: Int, val graded: Int,
    val firstWrongAt: Long?, val lastAt: Long, val attemptCount: Int = 1,
    val wrongCount: Int = 0
)
