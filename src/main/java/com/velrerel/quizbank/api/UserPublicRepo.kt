/*
 * Fetches a user's public profile on the IO dispatcher and keeps up to 60 results in an
 * access-ordered map; get rejects non-positive uids, returns a cached hit unless forced, otherwise
 * calls the endpoint, parses with defaults and stores the result, locking on the map as cached
 * does.
 */
package com.velrerel.quizbank.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * 用户公开资料仓库。
 *
 * 调用 [GET /users/{uid}/public]，返回[PublicUser]，并维护一份按访问顺序淘汰的 LRU 缓存。
 */
object UserPublicRepo {
    private const val CACHE_MAX = 60 // LRU 上限
    /**
     * The true flag orders entries by access, so reads also refresh an entry's recency.
     */
    private val cache = object : LinkedHashMap<Long, PublicUser>(16, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Long, PublicUser>?): Boolean {
            // Checked after each insert: the 61st distinct uid evicts the least recently used
            // entry.
            return size > CACHE_MAX
        }
    }

    /** 仅读取缓存中的资料，未命中时返回 null。 */
    fun cached(uid: Long): PublicUser? = synchronized(cache) { cache[uid] }

    /** 拉取接口并写回缓存；force 为 true 时跳过缓存。失败时返回 Result.failure。 */
    suspend fun get(uid: Long, force: Boolean = false): Result<PublicUser> = withContext(Dispatchers.IO) {
        if (uid <= 0L) return@withContext Result.failure(IllegalArgumentException("用户不存在"))
        if (!force) {
            cached(uid)?.let { return@withContext Result.success(it) }
        }
        runCatching {
            val resp = Api.client.call("GET", "/users/$uid/public", null, false)
            // Checked before ok so hidden profiles get their own message.
            if (resp.code == 404) throw IllegalStateException("该用户资料不可见")
            if (!resp.ok) throw IllegalStateException(resp.errorMessage("资料加载失败"))
            val obj = JSONObject(resp.body ?: "{}")
            // 资料可能包在 "user" 字段里，也可能直接在顶层
            val u = obj.optJSONObject("user") ?: obj
            // Blank or literal "null" strings fall back to defaults.
            val user = PublicUser(
                u.optLong("uid", uid),
                u.optString("nickname").takeIf { it.isNotBlank() && it != "null" } ?: "匿名船员",
                u.optString("avatar_url").takeIf { it.isNotBlank() && it != "null" } ?: "",
                u.optString("signature").takeIf { it.isNotBlank() && it != "null" } ?: "",
                u.optInt("joined_days", 0),
                u.optInt("answer_count", 0),
                u.optBoolean("is_vip", false),
            )
            // Keyed by the requested uid; forced fetches overwrite.
            synchronized(cache) { cache[uid] = user }
            user
        }
    }
}
