/*
 * Submits a feedback report about one question as a JSON POST to the feedback endpoint on the IO
 * dispatcher, reporting success as a Boolean. The two constants are kind values callers can pass
 * to submit.
 */
package com.velrerel.quizbank.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object FeedbackRepo {
    const val KIND_QUESTION = "question"
    const val KIND_RESOLVE = "resolve"

    /**
     * 提交反馈。返回 true=提交成功。
     * bankVersion 为空白时不提交。
     */
    suspend fun submit(
        bankId: String, qid: String, kind: String, reason: String,
        detail: String, version: String, bankVersion: String = "",
    ): Boolean = withContext(Dispatchers.IO) {
        runCatching {
            val body = JSONObject().apply {
                put("bankId", bankId)
                put("qid", qid)
                put("kind", kind)
                put("reason", reason)
                put("detail", detail)
                put("client", "android")
                put("version", version)
                // The default empty bankVersion therefore leaves the key out of the body entirely.
                if (bankVersion.isNotBlank()) put("bankVersion", bankVersion)
            }.toString()
            val r = Api.client.call("POST", "/feedback/question", body, auth = true)
            r.code in 200..299
        }.getOrDefault(false)
    }
}
