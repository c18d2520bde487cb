package com.velrerel.quizbank.api

/**
 * 未联网时的客户端（同意隐私政策前，或没有配置地址）：不发任何请求，
 * 一律按传输失败（状态 0、无响应体）返回，调用方走各自的离线分支。
 */
object LocalApiClient : ApiClient {
    override suspend fun get(path: String, params: Map<String, String>): String? = null
    override suspend fun post(path: String, body: String): String? = null
    override suspend fun call(method: String, path: String, body: String?, auth: Boolean): ApiResponse = ApiResponse(0, null)
    override suspend fun upload(path: String, fileField: String, fileName: String, mime: String, bytes: ByteArray): ApiResponse =
        ApiResponse(0, null)
    override fun reachable(): Boolean = false
}
