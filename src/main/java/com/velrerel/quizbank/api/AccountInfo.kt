package com.velrerel.quizbank.api

/** Who is logged in, if anyone. */
data class AccountInfo(
    val uid: String = "",
    val nickname: String = "本地匿名用户",
    val loggedIn: Boolean = false,
    val signature: String = "",
    val avatarUrl: String = "",
)
