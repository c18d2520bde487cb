/*
 * Models a bind outcome as one of three cases, with ok true only for Ok.
 */
package com.velrerel.quizbank.api

/** 绑定结果；[NeedMerge] = 需与目标账号合并 */
sealed class BindResult {
    data class Ok(val uid: Long, val merged: Boolean) : BindResult()
    data class NeedMerge(
        val detail: String,
        val targetUid: Long,
        val targetNickname: String,
        val targetCreatedAt: String,
    ) : BindResult()
    data class Fail(val message: String) : BindResult()

    val ok: Boolean get() = this is Ok
    /**
     * Fail yields its message and NeedMerge its detail; only Ok falls back to the given text.
     */
    fun errorMessage(fallback: String): String = when (this) { is Fail -> message; is NeedMerge -> detail; else -> fallback }
}
