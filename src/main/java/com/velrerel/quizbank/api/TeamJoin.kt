/*
 * Joins a team by code via POST /team/join and returns the parsed team, with errors wrapped in
 * Result.
 */
package com.velrerel.quizbank.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** 加入小队；返回该队信息。 */
suspend fun ActivityApi.teamJoin(code: String): Result<ActivityApi.TeamInfo> = withContext(Dispatchers.IO) {
    try {
        // The code is normalised before sending, so " ab12 " is sent as "AB12".
        val body = JSONObject().put("code", code.trim().uppercase()).toString()
        val r = Api.client.call("POST", "/team/join", body)
        if (!r.ok) throw Exception(r.errorMessage())
        Result.success(parseTeam(JSONObject(r.body ?: "")))
    } catch (t: Throwable) {
        Result.failure(t)
    }
}
