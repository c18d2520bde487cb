package com.velrerel.quizbank.data

/** 一个题库 */
data class BankInfo(
    val bankId: String,
    val courseName: String,
    val bankName: String,
    val questionCount: Int,
    val subQuestionCount: Int
)
