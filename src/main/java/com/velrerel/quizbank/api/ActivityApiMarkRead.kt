/*
 * Sends a mark-read request and returns the unread count the server reports, with any failure held
 * in the Result.
 */
package com.velrerel.quizbank.api

import org.json.JSONArray
import org.json.JSONObject

/** 标记已读。ids 为空时提交空对象。返回最新未读数。 */
suspend fun markRead(ids: List<Long>? = null): Result<Int> = runCatching {
    // Null and empty lists both send {}.
    val body = if (!ids.isNullOrEmpty()) JSONObject().put("ids", JSONArray(ids)).toString() else "{}"
    val r = Api.client.call("POST", "/me/notifications/read", body)
    if (!r.ok) throw Exception(r.errorMessage())
    JSONObject(r.body ?: "").optInt("unread")
}
