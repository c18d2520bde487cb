/*
 * Reads the trial activity status and maps each field onto ActivityApi.SeedStatus, failing the
 * Result on a non-ok response or an unparsable body.
 */
package com.velrerel.quizbank.api

import org.json.JSONObject

/** 尝鲜活动状态 */
suspend fun seedStatus(): Result<ActivityApi.SeedStatus> = runCatching {
    val r = Api.client.call("GET", "/activity/seed/status")
    if (!r.ok) throw Exception(r.errorMessage())
    val o = JSONObject(r.body ?: "")
    // Missing fields fall back to false, 0 or an empty string, except needDays, which falls back
    // to 12.
    ActivityApi.SeedStatus(
        status = o.optString("status"),
        active = o.optBoolean("active"),
        startAt = o.optString("start_at"),
        endAt = o.optString("end_at"),
        loginDays = o.optInt("login_days"),
        needDays = o.optInt("need_days", 12),
        windowEnd = o.optString("window_end"),
        quotaTotal = o.optInt("quota_total"),
        quotaLeft = o.optInt("quota_left"),
        eligible = o.optBoolean("eligible"),
        granted = o.optBoolean("granted"),
        permanent = o.optBoolean("permanent"),
    )
}
