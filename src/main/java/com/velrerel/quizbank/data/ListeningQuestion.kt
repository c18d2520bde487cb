package com.velrerel.quizbank.data

/**
 * 单道听说训练题。t0..t7 为文本槽位。
 */
data class ListeningQuestion(
    val id: String,
    val contentId: String,     // 所属内容包 ID
    val type: String,
    val key: String?,
    val note: String?,
    val score: Double,
    val t0: String?,
    val t1: String?,
    val t2: String?,
    val t3: String?,
    val t4: String?,
    val t5: String?,
    val t6: String?,
    val t7: String?,
)
