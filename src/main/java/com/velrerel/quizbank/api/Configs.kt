/*
 * Holds the shared ConfigRepo, which stays LocalConfigRepo until init runs.
 */
package com.velrerel.quizbank.api

object Configs {

    /**
     * Volatile, so a repo set by init is visible to other threads.
     */
    @Volatile
    var repo: ConfigRepo = LocalConfigRepo

    /** 远端启用时切到远端配置，否则用本地配置 */
    fun init() {
        repo = if (ApiConfig.enabled) RemoteConfigRepo else LocalConfigRepo
    }
}
