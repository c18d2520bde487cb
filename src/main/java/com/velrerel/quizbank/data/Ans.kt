package com.velrerel.quizbank.data

/** 作答记录 */
data class Ans(
    val bankId: String,
    val itemId: String,
    val correct: Boolean,
    val chosen: String,
    val ts: Long,
    val graded: Boolean = true
)
