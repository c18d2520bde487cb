package com.velrerel.quizbank.api

/** 与后端 GET/POST /me/profile 的 profile 字段一一对应 */
data class Profile(
    val uid: Long = 0L,
    val phone: String = "",
    val nickname: String = "",
    val avatarUrl: String = "",
    val signature: String = "",
    val hasPassword: Boolean = false,
    val wxBound: Boolean = false,
    val vipLevel: String? = null,
    val vipExpireAt: String? = null,
    val lastLogin: String = "",
) {
    /** 账号 ID 即 uid */
    val id: Long get() = uid
}
