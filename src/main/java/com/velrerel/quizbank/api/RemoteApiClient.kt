package com.velrerel.quizbank.api

import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * HTTP transport backed by OkHttp. Transport failures never throw: they are
 * reported as an [ApiResponse] with status 0 and no body.
 *
 * Auth: outbound requests carry the stored access token (Authorization: Bearer <token>).
 * On HTTP 401 the access token is refreshed once via the refresh token and the
 * request is retried.
 */
internal object RemoteApiClient : ApiClient {

    private val http: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(ApiConfig.CONNECT_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            .readTimeout(ApiConfig.READ_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            .build()
    }

    override fun reachable(): Boolean = ApiConfig.enabled

    /** GET with the parameter values URL-encoded into the query string. */
    override suspend fun get(path: String, params: Map<String, String>): String? {
        // Only values are encoded, keys go in as given; e.g. {"q" to "a b"} becomes "?q=a+b".
        val q = if (params.isEmpty()) "" else "?" + params.entries.joinToString("&") {
            "${it.key}=" + URLEncoder.encode(it.value, "UTF-8")
        }
        return call("GET", path + q).body
    }

    override suspend fun post(path: String, body: String): String? = call("POST", path, body).body

    /** Generic verb call; returns status + body (or status 0 on transport failure). */
    override suspend fun call(method: String, path: String, body: String?, auth: Boolean): ApiResponse =
        withContext(Dispatchers.IO) {
            // execute() blocks, hence the IO dispatcher.
            var resp = raw(method, path, body, auth)
            // 401 -> rotate the access token with the refresh token and retry once
            if (resp.code == 401 && auth && TokenStore.refreshToken.isNotBlank() && tryRefresh()) {
                resp = raw(method, path, body, auth)
            }
            resp
        }

    private fun raw(method: String, path: String, jsonBody: String?, auth: Boolean): ApiResponse {
        return try {
            val builder = Request.Builder().url(ApiConfig.BASE_URL + path)
            if (auth && TokenStore.accessToken.isNotBlank()) {
                builder.header("Authorization", "Bearer ${TokenStore.accessToken}")
            }
            when (method.uppercase()) {
                "GET" -> builder.get()
                "POST" -> builder.post((jsonBody ?: "{}").toRequestBody(JSON))
                "PATCH" -> builder.patch((jsonBody ?: "{}").toRequestBody(JSON))
                "DELETE" -> builder.delete()
                else -> builder.method(method.uppercase(), (jsonBody ?: "{}").toRequestBody(JSON))
            }
            // use() closes the response; the body must be read inside it.
            http.newCall(builder.build()).execute().use { r ->
                ApiResponse(r.code, r.body?.string())
            }
        } catch (_: Throwable) {
            ApiResponse(0, null)
        }
    }

    override suspend fun upload(
        path: String,
        fileField: String,
        fileName: String,
        mime: String,
        bytes: ByteArray,
    ): ApiResponse = withContext(Dispatchers.IO) {
        var resp = send(fileField, fileName, bytes, mime, path)
        // Unlike call(), uploads have no auth flag: the bearer token is attached whenever one is
        // stored.
        if (resp.code == 401 && TokenStore.refreshToken.isNotBlank() && tryRefresh()) {
            resp = send(fileField, fileName, bytes, mime, path)
        }
        resp
    }

    private fun send(fileField: String, fileName: String, bytes: ByteArray, mime: String, path: String): ApiResponse {
        return try {
            val multipart = MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart(fileField, fileName, bytes.toRequestBody(mime.toMediaType()))
                .build()
            val builder = Request.Builder()
                .url(ApiConfig.BASE_URL + path)
                .post(multipart)
            if (TokenStore.accessToken.isNotBlank()) {
                builder.header("Authorization", "Bearer ${TokenStore.accessToken}")
            }
            http.newCall(builder.build()).execute().use { r -> ApiResponse(r.code, r.body?.string()) }
        } catch (_: Throwable) {
            ApiResponse(0, null)
        }
    }

    /**
     * Exchanges the refresh token for a new access token; also stores a new
     * refresh token when the server returns one.
     */
    private suspend fun tryRefresh(): Boolean = withContext(Dispatchers.IO) {
        try {
            val payload = JSONObject().put("refresh_token", TokenStore.refreshToken).toString()
            // The refresh request itself carries no Authorization header.
            val req = Request.Builder()
                .url(ApiConfig.BASE_URL + "/auth/refresh")
                .post(payload.toRequestBody(JSON))
                .build()
            http.newCall(req).execute().use { r ->
                if (!r.isSuccessful) return@withContext false
                // A missing or non-JSON body counts as a failed refresh and leaves both stored
                // tokens unchanged.
                val obj = r.body?.string()?.let { runCatching { JSONObject(it) }.getOrNull() } ?: return@withContext false
                // optString yields "" when access_token is absent, and a blank token makes the
                // retry go out without an Authorization header.
                TokenStore.accessToken = obj.optString("access_token")
                // The old refresh token stays in use unless the server sends a replacement.
                if (obj.has("refresh_token")) TokenStore.refreshToken = obj.optString("refresh_token")
                true
            }
        } catch (_: Throwable) {
            false
        }
    }

    private val JSON = "application/json; charset=utf-8".toMediaType()
}
