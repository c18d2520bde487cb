/*
 * Immutable user profile record; every field has a default, so it can be built with no arguments.
 */
package com.velrerel.quizbank.api

data class PublicUser(
    val uid: Long       = 0L,
    val nickname: String = "",
    val avatarUrl: String = "",
    val signature: String = "",
    val joinedDays: Int  = 0,
    val answerCount: Int = 0,
    val isVip: Boolean   = false,
)
