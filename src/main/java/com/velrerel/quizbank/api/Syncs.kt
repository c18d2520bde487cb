/*
 * Holds the current SyncService, which is NoopSyncService until init runs. pushNow succeeds only
 * when the cloud implementation is active.
 */
package com.velrerel.quizbank.api

/**
 * 同步入口单例：[init] 按 [ApiConfig.enabled] 选择同步实现。
 */
object Syncs {
    @Volatile
    var service: SyncService = NoopSyncService

    fun init() {
        service = if (ApiConfig.enabled) CloudSyncService else NoopSyncService
    }

    /** Cloud 模式立即 push；其他实现返回失败。 */
    suspend fun pushNow(): Result<Int> = (service as? CloudSyncService)?.pushNow()
        ?: Result.failure(IllegalStateException("云同步未接入"))
}
