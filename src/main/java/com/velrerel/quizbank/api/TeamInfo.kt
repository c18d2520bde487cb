/*
 * Fetches the current team with GET /team/info, stores the raw body in ActivityApi.lastTeamRaw,
 * then parses it.
 */
package com.velrerel.quizbank.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** 当前小队详情；同时刷新 [ActivityApi.lastTeamRaw] */
suspend fun ActivityApi.teamInfo(): Result<ActivityApi.TeamInfo?> = withContext(Dispatchers.IO) {
    try {
        val r = Api.client.call("GET", "/team/info")
        if (!r.ok) throw Exception(r.errorMessage())
        // This is set only on an ok response and before parsing, so it keeps the body even if
        // parsing then fails.
        ActivityApi.lastTeamRaw = r.body
        Result.success(parseTeam(JSONObject(r.body ?: "")))
    } catch (t: Throwable) {
        Result.failure(t)
    }
}
