package com.velrerel.quizbank.data

/** 艾宾浩斯复习总体指标 */
data class SrsStats(
    val total: Int,      // 总数
    val new: Int,        // 新题
    val learning: Int,   // 学习中
    val review: Int,     // 复习中
    val mastered: Int    // 已掌握
)
