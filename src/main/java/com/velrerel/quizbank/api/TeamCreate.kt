/*
 * Creates a team via POST /team/create on the IO dispatcher and returns the parsed team, with
 * every error wrapped as Result.failure.
 */
package com.velrerel.quizbank.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** 创建小队；[name] 为空白时不发送。 */
suspend fun ActivityApi.teamCreate(sizeLimit: Int, name: String): Result<ActivityApi.TeamInfo> = withContext(Dispatchers.IO) {
    try {
        val body = JSONObject().apply {
            put("size_limit", sizeLimit)
            // A blank name leaves the "name" key out of the body.
            if (name.isNotBlank()) put("name", name)
        }.toString()
        val r = Api.client.call("POST", "/team/create", body)
        if (!r.ok) throw Exception(r.errorMessage())
        Result.success(parseTeam(JSONObject(r.body ?: "")))
    } catch (t: Throwable) {
        Result.failure(t)
    }
}
