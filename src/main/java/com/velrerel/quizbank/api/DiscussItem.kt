package com.velrerel.quizbank.api

/** 题目讨论条目 */
data class DiscussItem(
    val id: Int,
    val nickname: String,
    val content: String,
    val likeCount: Int,
    val uid: Long = 0,
    val avatarUrl: String = "",
)
