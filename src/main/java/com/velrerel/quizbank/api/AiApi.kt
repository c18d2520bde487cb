/*
 * Sends one AI chat turn to POST /ai/chat on the IO dispatcher and returns the parsed reply as a
 * Result. Only the last ten turns are sent, and any non-ok response, JSON error or other throwable
 * becomes Result.failure instead of being thrown.
 */
package com.velrerel.quizbank.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

// ===== AI 对话接口 =====
//
// 端点：POST /ai/chat
// Body：{"scene":"...","messages":[{"role":"...","content":"..."}],"context":{...}}
// 响应：{"reply":"...","remaining":12}

object AiApi {

    /**
     * remaining is -1 when the response has no usable "remaining" field.
     */
    data class Reply(val text: String, val remaining: Int)
    data class Turn(val role: String, val content: String)

    /**
     * 调一轮对话。
     *
     * @param scene          对话场景
     * @param messages       对话历史（含当前 user turn），只发送最近 10 条
     * @param quizContext    可选，作为 "context" 一并发送
     */
    suspend fun chat(
        scene: String,
        messages: List<Turn>,
        quizContext: JSONObject? = null
    ): Result<Reply> = withContext(Dispatchers.IO) {
        try {
            val arr = JSONArray()
            // 最多发最近 10 条
            messages.takeLast(10).forEach { t ->
                arr.put(JSONObject().put("role", t.role).put("content", t.content))
            }
            val body = JSONObject().apply {
                put("scene", scene)
                put("messages", arr)
                if (quizContext != null) put("context", quizContext)
            }.toString()
            // This call passes auth = true; the team calls in this package leave auth unset.
            val r = Api.client.call("POST", "/ai/chat", body, auth = true)
            if (!r.ok) throw Exception(r.errorMessage())
            // A null body becomes an empty string, which JSONObject rejects, so the error ends up
            // in the catch.
            val o = JSONObject(r.body ?: "")
            // A missing "reply" gives an empty string, not a failure.
            Result.success(Reply(text = o.optString("reply"), remaining = o.optInt("remaining", -1)))
        } catch (t: Throwable) {
            Result.failure(t)
        }
    }
}
