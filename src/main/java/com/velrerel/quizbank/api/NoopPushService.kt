/*
 * Push service that reports itself disabled and discards every registered token and incoming
 * message.
 */
package com.velrerel.quizbank.api

/**
 * 占位推送服务实现：永远"未启用"，收到的 token 与消息均忽略。
 */
object NoopPushService : PushService {
  override suspend fun registerToken(token: String) = Unit

  override suspend fun onMessage(payload: String) = Unit

  override fun enabled(): Boolean = false
}
