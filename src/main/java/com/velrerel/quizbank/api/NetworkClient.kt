package com.velrerel.quizbank.api

import org.json.JSONObject

/** 带登录态的 JSON POST：非 2xx 抛出服务端 detail，成功返回响应体对象。 */
object NetworkClient {
    suspend fun authPost(path: String, body: JSONObject?): JSONObject {
        val r = Api.client.call("POST", path, body?.toString(), true)
        if (!r.ok) throw Exception(r.errorMessage())
        return JSONObject(r.body ?: "")
    }
}
