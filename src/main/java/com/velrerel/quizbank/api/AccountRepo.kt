package com.velrerel.quizbank.api

/**
 * Account / data-export / deletion interface.
 */
interface AccountRepo {
    /** Currently logged-in account. */
    fun currentUser(): AccountInfo

    /** True if a real account is logged in. */
    val isLoggedIn: Boolean

    /** Logs in with the given provider; returns AccountInfo on success. */
    suspend fun login(provider: String, credential: String): Result<AccountInfo>

    /** Clear the login session. */
    suspend fun logout()

    /** Returns the logged-in [AccountInfo], if any. */
    val account: AccountInfo?

    /** Export user data as text. */
    suspend fun exportData(): String?

    /** Request account + data deletion. */
    suspend fun requestDeletion()
}
