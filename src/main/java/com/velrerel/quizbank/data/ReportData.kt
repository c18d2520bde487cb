package com.velrerel.quizbank.data

/** 年度刷题报告 */
data class ReportData(
    val year: Int,
    val total: Int,
    val graded: Int,
    val correct: Int,
    val rate: Int,
    val streak: Int,
    val activeDays: Int,
    val courseDist: List<Pair<String, Int>>,  // (科目, 数量)
)
