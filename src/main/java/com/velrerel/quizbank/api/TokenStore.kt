/*
 * Stores the login session in a private SharedPreferences file. Before init runs, every getter
 * returns an empty string or 0, and setters, save and clear do nothing. isLoggedIn checks only
 * that the access token is not blank.
 */
package com.velrerel.quizbank.api

import android.content.Context
import android.content.SharedPreferences

/**
 * ApiAuth token 持久化。
 *
 * 字段：access_token / refresh_token / uid / phone / nickname
 */
object TokenStore {
    private const val SP = "api_auth"
    @Volatile private var sp: SharedPreferences? = null

    private const val K_ACCESS = "access_token"
    private const val K_REFRESH = "refresh_token"
    private const val K_UID = "uid"
    private const val K_PHONE = "phone"
    private const val K_NICK = "nickname"
    private const val K_CLAIMED = "claimed_uid"
    private const val K_BIND_PROMPT = "bind_prompt_uid"

    fun init(ctx: Context) {
        // Only the first call takes effect. Using applicationContext avoids holding on to the
        // caller's Activity.
        if (sp == null) sp = ctx.applicationContext.getSharedPreferences(SP, Context.MODE_PRIVATE)
    }

    /**
     * Each setter writes one key with apply, so the write to disk is asynchronous.
     */
    var accessToken: String get() = sp?.getString(K_ACCESS, "") ?: ""
        set(v) { sp?.edit()?.putString(K_ACCESS, v)?.apply() }
    var refreshToken: String get() = sp?.getString(K_REFRESH, "") ?: ""
        set(v) { sp?.edit()?.putString(K_REFRESH, v)?.apply() }
    var uid: Long get() = sp?.getLong(K_UID, 0L) ?: 0L
        set(v) { sp?.edit()?.putLong(K_UID, v)?.apply() }
    var phone: String get() = sp?.getString(K_PHONE, "") ?: ""
        set(v) { sp?.edit()?.putString(K_PHONE, v)?.apply() }
    var nickname: String get() = sp?.getString(K_NICK, "") ?: ""
        set(v) { sp?.edit()?.putString(K_NICK, v)?.apply() }
    /**
     * 0 is returned when the key is unset or before init.
     */
    var claimedUid: Long get() = sp?.getLong(K_CLAIMED, 0L) ?: 0L
        set(v) { sp?.edit()?.putLong(K_CLAIMED, v)?.apply() }
    var bindPromptUid: Long get() = sp?.getLong(K_BIND_PROMPT, 0L) ?: 0L
        set(v) { sp?.edit()?.putLong(K_BIND_PROMPT, v)?.apply() }

    fun isLoggedIn(): Boolean = accessToken.isNotBlank()

    fun save(
        access: String, refresh: String, uid: Long,
        phone: String, nickname: String
    ) {
        // One editor writes all five session fields in a single apply rather than five separate
        // commits.
        sp?.edit()
            ?.putString(K_ACCESS, access)
            ?.putString(K_REFRESH, refresh)
            ?.putLong(K_UID, uid)
            ?.putString(K_PHONE, phone)
            ?.putString(K_NICK, nickname)
            ?.apply()
    }

    /**
     * claimedUid and bindPromptUid are not removed, so they survive a logout.
     */
    fun clear() {
        sp?.edit()
            ?.remove(K_ACCESS)
            ?.remove(K_REFRESH)
            ?.remove(K_UID)
            ?.remove(K_PHONE)
            ?.remove(K_NICK)
            ?.apply()
    }
}
