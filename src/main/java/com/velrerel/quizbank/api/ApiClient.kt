/*
 * Declares the HTTP client contract: get and post return a raw body or null, while call and upload
 * return an ApiResponse holding status code and body.
 */
package com.velrerel.quizbank.api

/** 通用 HTTP 客户端 */
interface ApiClient {
    suspend fun get(path: String, params: Map<String, String> = emptyMap()): String?
    suspend fun post(path: String, body: String): String?
    suspend fun call(method: String, path: String, body: String? = null, auth: Boolean = true): ApiResponse
    /** multipart 上传：fileField 为表单字段名；mime 形如 "image/jpeg" */
    suspend fun upload(path: String, fileField: String, fileName: String, mime: String, bytes: ByteArray): ApiResponse
    /** 连通性检查 */
    fun reachable(): Boolean
}
