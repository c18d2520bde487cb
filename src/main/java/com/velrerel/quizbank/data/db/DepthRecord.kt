/*
 * Room entity holding one row per bankId in calibration_depth, with dates stored as String columns
 * beside Int counters.
 */
package com.velrerel.quizbank.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "calibration_depth")
data class DepthRecord(
    @PrimaryKey val bankId: String,
    val todayDate: String,
    val todayRounds: Int,
    val todayBest: Int,
    val streak: Int,
    val lastDate: String
)
