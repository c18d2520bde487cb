/*
 * Push messaging contract: an enabled check, plus suspending token registration and handling of
 * incoming payload strings.
 */
package com.velrerel.quizbank.api

interface PushService {
    fun enabled(): Boolean
    suspend fun registerToken(token: String)
    suspend fun onMessage(payload: String)
}
