package com.velrerel.quizbank.api

/**
 * 同步门面。
 *
 * 默认实现 = [NoopSyncService]。
 * [ApiConfig.enabled] 为真时，[Syncs.init] 会切到 [CloudSyncService]（真实同步）。
 */
interface SyncService {
    /** 是否正在与云端同步。 */
    fun syncing(): Boolean

    /** push：把本地改动推送到云端。 */
    suspend fun push(): Result<Unit>

    /** pull：拉取云端数据，合并回本地。 */
    suspend fun pull(): Result<Unit>
}
