/*
 * Fetches one page of notifications and turns the JSON into ActivityApi.MsgPage, failing the
 * Result on a non-ok response or an unparsable body.
 */
package com.velrerel.quizbank.api

import org.json.JSONArray
import org.json.JSONObject

/** 站内信分页列表 */
suspend fun notifications(page: Int = 1, size: Int = 20): Result<ActivityApi.MsgPage> = runCatching {
    val r = Api.client.call("GET", "/me/notifications?page=$page&size=$size")
    if (!r.ok) throw Exception(r.errorMessage())
    val o = JSONObject(r.body ?: "")
    // A missing items array yields an empty list rather than a failure.
    val arr = o.optJSONArray("items") ?: JSONArray()
    val items = ArrayList<ActivityApi.Msg>(arr.length()).apply {
        for (i in 0 until arr.length()) {
            // Entries that are not JSON objects are skipped, so items can be shorter than the
            // array.
            val j = arr.optJSONObject(i) ?: continue
            add(
                ActivityApi.Msg(
                    j.optLong("id"),
                    j.optString("type"),
                    j.optString("title"),
                    j.optString("body"),
                    j.optInt("refId"),
                    j.optBoolean("read"),
                    j.optString("createdAt"),
                )
            )
        }
    }
    ActivityApi.MsgPage(o.optInt("unread"), o.optInt("total"), items)
}
