package com.velrerel.quizbank.data

/** 公式速查条目 */
data class Formula(
    val category: String,
    val name: String,
    val formula: String,
    val unit: String,       // 单位
    val note: String
)
