/*
 * Keeps the signed-in user's profile as one cached value in Compose state and syncs it with the
 * server. refresh replaces the cache with the fetched profile. update sends the nickname and
 * signature, then uses the profile the server returns or patches the cached copy. uploadAvatar
 * checks size before any network call and patches only the avatar URL. Account deletion and phone
 * binding go through RemoteAccountRepo; deletion clears TokenStore and this cache, and a
 * successful bind calls refresh.
 */
package com.velrerel.quizbank.api

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.json.JSONObject

/**
 * 当前登录用户资料的本地缓存 + 远程同步（GET/POST /me/profile、POST /me/avatar）。
 *
 * [current] 是 Compose `mutableStateOf`，改动会触发读取它的界面重组。
 */
object ProfileRepo {

    // 头像上传上限 512KiB
    private const val MAX_AVATAR_BYTES = 512 * 1024

    /**
     * Only this object can replace the value; null means no profile is loaded, and the copy-based
     * updates below then leave it null.
     */
    var current by mutableStateOf<Profile?>(null)
        private set

    /** GET /me/profile，拉取后写入 [current] */
    suspend fun refresh(): Result<Profile> {
        val resp = Api.client.call("GET", "/me/profile", auth = true)
        if (!resp.ok) return Result.failure(IllegalStateException(resp.errorMessage("资料加载失败")))
        // A missing or non-JSON body is caught here and returned as a failure instead of throwing.
        val root = runCatching { JSONObject(resp.body.orEmpty()) }.getOrNull()
            ?: return Result.failure(IllegalStateException("资料加载失败：响应异常"))
        // 响应可能包在 profile 字段里，也可能是扁平对象
        val pObj = root.optJSONObject("profile") ?: root
        val p = parseProfile(pObj) ?: return Result.failure(IllegalStateException("资料加载失败：字段缺失"))
        current = p
        // 同步缓存的 nickname
        if (p.nickname.isNotBlank()) TokenStore.nickname = p.nickname
        return Result.success(p)
    }

    /**
     * Missing keys fall back to defaults (uid 0, empty strings, false), and the VIP fields treat
     * blank or the text "null" as absent.
     */
    private fun parseProfile(j: JSONObject): Profile? {
        return Profile(
            uid = j.optLong("uid", 0L),
            phone = j.optString("phone"),
            nickname = j.optString("nickname"),
            avatarUrl = j.optString("avatar_url"),
            signature = j.optString("signature"),
            hasPassword = j.optBoolean("has_password", false),
            wxBound = j.optBoolean("wx_bound", false),
            vipLevel = j.optString("vip_level").takeIf { it.isNotBlank() && it != "null" },
            vipExpireAt = j.optString("vip_expire_at").takeIf { it.isNotBlank() && it != "null" },
            lastLogin = j.optString("last_login"),
        )
    }

    /** POST /me/profile（昵称 + 签名）；成功后更新 [current] 与 TokenStore */
    suspend fun update(nickname: String, signature: String): ApiResponse {
        val req = JSONObject().put("nickname", nickname).put("signature", signature).toString()
        val resp = Api.client.call("POST", "/me/profile", req, auth = true)
        if (resp.ok) {
            val root = runCatching { JSONObject(resp.body.orEmpty()) }.getOrNull()
            val pObj = root?.optJSONObject("profile")
            // If a successful response has no profile object, the cached copy gets the submitted
            // nickname and signature; with nothing cached, current stays null.
            val p = pObj?.let { parseProfile(it) } ?: current?.copy(nickname = nickname, signature = signature)
            current = p
            if (nickname.isNotBlank()) TokenStore.nickname = nickname
        }
        return resp
    }

    /** 本地标记 has_password=true，不用重新拉取 profile */
    fun markPasswordSet() {
        current = current?.copy(hasPassword = true)
    }

    /**
     * POST /me/avatar（multipart）。[jpeg] 必须是非空且 ≤512KiB 的 jpeg 字节。
     * 成功后把返回的头像地址同步进 [current]。
     */
    suspend fun uploadAvatar(jpeg: ByteArray): Result<String> {
        if (jpeg.isEmpty()) return Result.failure(IllegalArgumentException("图片为空"))
        // The limit is 512 × 1024 = 524288 bytes, so a 524289-byte image fails here without an
        // upload.
        if (jpeg.size > MAX_AVATAR_BYTES) return Result.failure(IllegalArgumentException("图片过大，请重新裁剪"))
        val resp = Api.client.upload("/me/avatar", "avatar", "avatar.jpg", "image/jpeg", jpeg)
        if (!resp.ok) return Result.failure(IllegalStateException(resp.errorMessage("头像上传失败")))
        // An unparseable body yields an empty URL, which the blank check below turns into a
        // failure.
        val url = runCatching { JSONObject(resp.body.orEmpty()).optString("avatar_url") }.getOrDefault("")
        if (url.isBlank()) return Result.failure(IllegalStateException("头像上传失败：服务端未返回地址"))
        // The URL is still returned when nothing is cached, though current then stays null.
        current = current?.copy(avatarUrl = url)
        return Result.success(url)
    }

    /** 资料页上传头像：同 [uploadAvatar]，结果以 [ApiResponse] 返回，失败原因放在 detail。 */
    suspend fun uploadAvatarBytes(ctx: Context, bytes: ByteArray, name: String): ApiResponse =
        uploadAvatar(bytes).fold({ ApiResponse(200, null) }, { ApiResponse(0, JSONObject().put("detail", it.message).toString()) })

    /** 注销账号（DELETE /auth/account）；成功或会话已失效（401）时清本地登录态与资料。 */
    suspend fun deleteAccount(): ApiResponse {
        val r = RemoteAccountRepo.deleteAccount()
        // A 401 also clears local state because the session is already invalid; tokens go first,
        // then this cache, then the remote account reload.
        if (r.ok || r.code == 401) { TokenStore.clear(); clear(); RemoteAccountRepo.load() }
        return r
    }

    /** 换绑手机号：发验证码（/auth/sms）。 */
    suspend fun sendMobileSms(phone: String, purpose: String): ApiResponse = RemoteAccountRepo.sendSms(phone)

    /** 换绑手机号：提交新号与验证码（/auth/bind-phone），成功后重拉资料。 */
    suspend fun bindMobile(phone: String, code: String): BindResult =
        RemoteAccountRepo.bindPhone(phone, code).also { if (it.ok) refresh() }

    /** 清空缓存的 profile */
    fun clear() {
        current = null
    }
}
