/*
 * Claims the trial membership through a POST and maps the reply into ActivityApi.SeedClaim.
 */
package com.velrerel.quizbank.api

import org.json.JSONObject

/** 尝鲜活动：领取会员 */
suspend fun seedClaim(): Result<ActivityApi.SeedClaim> = runCatching {
    val r = Api.client.call("POST", "/activity/seed/claim", "{}")
    if (!r.ok) throw Exception(r.errorMessage())
    val o = JSONObject(r.body ?: "")
    // ok defaults to true when absent, unlike already, which defaults to false; missing strings
    // become empty.
    ActivityApi.SeedClaim(
        ok = o.optBoolean("ok", true),
        already = o.optBoolean("already"),
        grantedAt = o.optString("granted_at"),
        vipLevel = o.optString("vip_level"),
        vipExpireAt = o.optString("vip_expire_at"),
        quotaLeft = o.optInt("quota_left"),
        loginDays = o.optInt("login_days"),
    )
}
