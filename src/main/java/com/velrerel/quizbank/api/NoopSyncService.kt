/*
 * Sync service that never transfers anything; callers must check the returned Result, since push
 * and pull report failure without throwing.
 */
package com.velrerel.quizbank.api

/**
 * 占位同步服务实现：云同步未接入时的安全降级。
 *
 * [push]/[pull] 直接返回"云同步未接入"的失败 [Result]（不抛异常），
 * [syncing] 恒 false。
 */
object NoopSyncService : SyncService {
  override suspend fun push(): Result<Unit> =
    Result.failure(IllegalStateException("云同步未接入"))

  override suspend fun pull(): Result<Unit> =
    Result.failure(IllegalStateException("云同步未接入"))

  override fun syncing(): Boolean = false
}
