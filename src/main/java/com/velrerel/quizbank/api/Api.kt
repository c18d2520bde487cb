package com.velrerel.quizbank.api

/**
 * 后端 API 单例——提供统一 [ApiClient]，按 [ApiConfig.enabled] 选择 [RemoteApiClient] 或 [LocalApiClient]。
 */
object Api {
    /**
     * Volatile so that IO-thread callers see the client chosen by init.
     */
    @Volatile
    var client: ApiClient = LocalApiClient

    fun init() {
        client = if (ApiConfig.enabled) RemoteApiClient else LocalApiClient
    }

    val online: Boolean get() = client.reachable()
}
