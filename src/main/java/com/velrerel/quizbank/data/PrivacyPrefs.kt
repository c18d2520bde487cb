package com.velrerel.quizbank.data

import android.content.Context
import android.content.SharedPreferences

/** 隐私政策同意状态与一次性提示，存 SharedPreferences（"privacy" 文件）。 */
object PrivacyPrefs {
    private var sp: SharedPreferences? = null

    fun init(ctx: Context) {
        sp = ctx.applicationContext.getSharedPreferences("privacy", Context.MODE_PRIVATE)
    }

    /** 已同意用户协议与隐私政策。 */
    var agreed: Boolean
        get() = sp?.getBoolean("agreed", false) ?: false
        set(v) { sp?.edit()?.putBoolean("agreed", v)?.apply() }

    /** “设置密码”提示已出现过。 */
    var pwdPromptShown: Boolean
        get() = sp?.getBoolean("pwd_prompt_shown", false) ?: false
        set(v) { sp?.edit()?.putBoolean("pwd_prompt_shown", v)?.apply() }
}
