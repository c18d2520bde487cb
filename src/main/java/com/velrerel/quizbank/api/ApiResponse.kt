package com.velrerel.quizbank.api

import org.json.JSONObject

/** HTTP 响应：状态码 + 响应体（无响应体时为 null） */
data class ApiResponse(val code: Int, val body: String?) {
    /**
     * Upper bound is exclusive, so 200 to 299 succeed; body is not checked.
     */
    val ok: Boolean
        get() = code in 200..<300
    /** 取 detail 作提示：无 body、detail 为空或解析失败走 fallback */
    fun errorMessage(fallback: String = "网络异常，请稍后再试"): String {
        if (body == null) return fallback
        return try { JSONObject(body).optString("detail").ifBlank { fallback } } catch (_: Throwable) { fallback }
    }
}
