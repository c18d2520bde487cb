package com.velrerel.quizbank.data

/** 题库内搜题命中 */
data class SearchHit(
    val bankId: String,
    val bankName: String,
    val courseName: String,
    val questionId: String,
    val snippet: String,
)
