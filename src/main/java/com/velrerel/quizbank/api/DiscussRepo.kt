/*
 * Calls the discussion endpoints to list a question's comments, post one, and like or report one
 * by id. Each call runs on the IO dispatcher through Api.client.call inside runCatching, so any
 * thrown failure becomes a fallback value: an empty list, a message string, or false.
 */
package com.velrerel.quizbank.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

object DiscussRepo {

    suspend fun list(bankId: String, qid: String): List<DiscussItem> = withContext(Dispatchers.IO) {
        runCatching {
            val r = Api.client.call("GET", "/discuss/$bankId/$qid", null, auth = false)
            // Non-2xx replies return an empty list, indistinguishable from having no comments.
            if (r.code !in 200..299) return@runCatching emptyList()
            // A null body parses as an empty object and a missing items array as an empty one, so
            // both end with zero items.
            val arr = JSONObject(r.body ?: "{}").optJSONArray("items") ?: JSONArray()
            (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                DiscussItem(
                    id = o.optInt("id"),
                    nickname = o.optString("nickname", "匿名船员"),
                    content = o.optString("content", ""),
                    likeCount = o.optInt("likeCount", 0),
                    uid = o.optLong("uid", 0L),
                    avatarUrl = o.optString("avatar_url").let { s -> if (s.isBlank() || s == "null") "" else s },
                )
            }
        }.getOrDefault(emptyList())
    }

    /** 返回 null=成功，否则为失败原因（供 UI 提示） */
    suspend fun post(bankId: String, qid: String, content: String, nickname: String, version: String): String? =
        withContext(Dispatchers.IO) {
            runCatching {
                val body = JSONObject().apply {
                    put("bankId", bankId); put("qid", qid); put("content", content)
                    put("nickname", nickname); put("client", "android"); put("version", version)
                }.toString()
                val r = Api.client.call("POST", "/discuss", body, auth = true)
                when (r.code) {
                    401 -> "请先登录后再发言"
                    in 200..299 -> {
                        val o = JSONObject(r.body ?: "{}")
                        // A 2xx reply still fails unless ok is true; the server's message or a
                        // default prompt is then returned.
                        if (o.optBoolean("ok", false)) null else o.optString("message", "发送失败，请修改后再试")
                    }
                    else -> "网络异常，请稍后再试"
                }
            }.getOrDefault("网络异常，请稍后再试")
        }

    suspend fun like(id: Int): Boolean = withContext(Dispatchers.IO) {
        runCatching {
            val r = Api.client.call("POST", "/discuss/$id/like", "{}", auth = false)
            r.code in 200..299
        }.getOrDefault(false)
    }

    suspend fun report(id: Int): Boolean = withContext(Dispatchers.IO) {
        runCatching {
            val r = Api.client.call("POST", "/discuss/$id/report", "{}", auth = false)
            r.code in 200..299
        }.getOrDefault(false)
    }
}
