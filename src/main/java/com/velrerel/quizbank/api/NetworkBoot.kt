/*
 * Runs networking startup once per process: init sets up each component in a fixed order under a
 * lock, sets the done flag, then launches background refreshes.
 */
package com.velrerel.quizbank.api

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * 联网阶段的公开启动入口：把 [TokenStore]、[Api]、远程仓库、同步编排、远程配置、
 * 本地身份这些启动项收口到一处，调用方只持有本对象这一个引用。
 */
object NetworkBoot {
  /**
   * Volatile so the unlocked check in init sees a write made inside the lock by another thread.
   */
  @Volatile private var done = false
  private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

  /**
   * 幂等：守卫 + synchronized 双重判定，保证多次调用仅初始化一次。
   * 内部初始化全部放同步段完成，完成后 [started] 为 true。
   */
  fun init(ctx: Context) {
    if (done) return
    synchronized(this) {
      if (done) return
      val app = ctx.applicationContext
      TokenStore.init(app)
      Api.init()
      RemoteAccountRepo.init(app)
      CloudSyncService.attach(app)
      Syncs.init()
      // 全部初始化在 synchronized 段内同步完成，再一次性发布 done，
      // 保证 started=true 时每个启动项均已就绪。
      Configs.init()
      LocalAuth.init(app)
      done = true
      // 不阻塞启动：后台拉远程配置与题库包，失败静默；题库包拉取成功后再尝试自动更新。
      scope.launch {
        runCatching { RemoteConfigRepo.refresh() }
        runCatching {
          // Auto-update runs only if refresh returns a success Result; a failure or a thrown
          // exception skips it.
          if (ResourceRepo.refresh().isSuccess) ResourceRepo.autoUpdateIfWifi(app)
        }
      }
    }
  }

  val started: Boolean get() = done
}
