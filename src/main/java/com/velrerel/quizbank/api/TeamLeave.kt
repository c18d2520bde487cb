/*
 * Leaves the current team via POST /team/leave with an empty JSON object body. Only the ok flag is
 * checked, and the response body is ignored.
 */
package com.velrerel.quizbank.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 离开小队。 */
suspend fun ActivityApi.teamLeave(): Result<Unit> = withContext(Dispatchers.IO) {
    try {
        val r = Api.client.call("POST", "/team/leave", "{}")
        if (!r.ok) throw Exception(r.errorMessage())
        Result.success(Unit)
    } catch (t: Throwable) {
        Result.failure(t)
    }
}
