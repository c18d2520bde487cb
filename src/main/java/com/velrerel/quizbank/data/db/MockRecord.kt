/*
 * Defines the Room table mock_records with one row per finished mock exam. An index on bankId plus
 * timestamp backs per-bank queries ordered by time.
 */
package com.velrerel.quizbank.data.db

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/** 模拟考试成绩记录 */
@Entity(tableName = "mock_records",
        indices = [Index(value = ["bankId", "timestamp"])])
/**
 * id defaults to 0, so Room generates a new key on insert.
 */
data class MockRecord(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val bankId: String,
    val courseName: String,
    val paperId: String,
    val paperName: String,
    val score: Double,
    val fullScore: Double,
    val rate: Int,
    val elapsedMs: Long,
    val wrongCount: Int,
    val unanswered: Int,
    val totalCount: Int,
    val judgeMain: String,
    val judgeSub: String,
    val timestamp: Long,
    val detail: String = ""   // 答题详情
)
