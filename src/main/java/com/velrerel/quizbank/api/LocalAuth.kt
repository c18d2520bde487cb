package com.velrerel.quizbank.api

import android.content.Context
import android.content.SharedPreferences
import java.security.MessageDigest
import java.security.SecureRandom

/**
 * 本机记住的登录密码：每个手机号只存「盐:SHA-256(盐+密码)」，不存明文。
 * 服务端不可达时，密码登录用 [verify] 在本机校验。
 */
object LocalAuth {
    private const val SP = "api_local_auth"
    @Volatile private var sp: SharedPreferences? = null

    fun init(ctx: Context) {
        if (sp == null) sp = ctx.applicationContext.getSharedPreferences(SP, Context.MODE_PRIVATE)
    }

    fun remember(phone: String, password: String) {
        val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }
        sp?.edit()?.putString(phone, salt + ":" + hash(salt, password))?.apply()
    }

    fun verify(phone: String, password: String): Boolean {
        val saved = sp?.getString(phone, null) ?: return false
        val salt = saved.substringBefore(':')
        return MessageDigest.isEqual(saved.substringAfter(':').toByteArray(), hash(salt, password).toByteArray())
    }

    fun forget(phone: String) {
        sp?.edit()?.remove(phone)?.apply()
    }

    private fun hash(salt: String, password: String): String =
        MessageDigest.getInstance("SHA-256").digest((salt + password).toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
}
