/*
 * Connects the account interface to an HTTP backend. Phone-code login, password login, password
 * set/change/reset, phone and WeChat binding, logout and deletion all send requests through
 * Api.client and store the returned tokens in TokenStore. TokenStore holds the session; load()
 * rebuilds the Compose-observable account snapshot from it, so most flows save tokens first and
 * then call load() or set the snapshot themselves. Successful password operations also record the
 * password in LocalAuth, which allows an offline login fallback. init must run before exportData,
 * which needs the stored context to write local UserDb states and favourites into a JSON file.
 */
package com.velrerel.quizbank.api

import android.content.ContentValues
import android.content.Context
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.velrerel.quizbank.data.db.UserDb
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 远程账号仓库：将 [AccountRepo] 接口绑到真实后端。
 *
 * - 登录成功后令牌由 [TokenStore] 持久化，后续请求经 [ApiClient] 发出。
 * - 泛型接口 [AccountRepo.login] 为 `(provider, credential)`：这里仅支持 `provider == "phone"`，
 *   `credential` 格式为 `"<手机号>:<验证码>"`。验证码请先单独调用 [sendSms]（`/auth/sms`）。
 * - 用户级数据（收藏、答题记录、错题）导出见 [exportData]。
 */
object RemoteAccountRepo : AccountRepo {

    /** [exportData] 用的应用上下文，由 [init] 注入一次。 */
    @Volatile private var appCtx: Context? = null

    /** 进程内账号快照（Compose 可观察）。 */
    private val _state = androidx.compose.runtime.mutableStateOf(
        AccountInfo(),
    )

    /** 当前账号快照（可观察，供 Compose 直接订阅）。 */
    var currentAccount: AccountInfo
        get() = _state.value
        set(value) { _state.value = value }

    /**
     * Both interface accessors read the same observable snapshot, so a write through
     * currentAccount, load() or any login flow is seen by every reader and triggers recomposition.
     */
    override val account: AccountInfo get() = currentAccount

    override fun currentUser(): AccountInfo = currentAccount

    // ---- 一次性同步提示 ----
    private val _syncTip = mutableStateOf<String?>(null)

    /** 当前待展示的同步提示；消费后置空。 */
    val syncTip: String? by _syncTip

    /** 发一条同步提示。 */
    fun postSyncTip(text: String) { _syncTip.value = text }

    /** 消费一次提示（展示后调用，避免重复）。 */
    fun consumeSyncTip() { _syncTip.value = null }

    /**
     * 应用启动调用：注入上下文 + 基于本地 token 冷启动恢复快照（未登录即游客态）。
     */
    fun init(ctx: Context) {
        // Stores the application context rather than the one passed in, so this process-wide
        // singleton never holds on to an Activity.
        appCtx = ctx.applicationContext
        load()
    }

    /** 从本地 token 重建快照：已登录 → 真实账号；否则游客态。 */
    fun load() {
        // The snapshot comes only from TokenStore fields. A stored nickname wins; a blank one
        // falls back to defaultNick of the stored phone, e.g. phone 13800001111 gives 船员1111.
        _state.value = if (TokenStore.isLoggedIn()) {
            AccountInfo(
                TokenStore.uid.toString(),
                TokenStore.nickname.ifBlank { defaultNick(TokenStore.phone) },
                true,
            )
        } else {
            AccountInfo()
        }
    }

    /**
     * Starts at zero, so the first refresh after process start is never throttled, because now
     * minus zero is far larger than any interval.
     */
    @Volatile private var lastProfileSync = 0L

    /**
     * 刷新账号资料（失败静默，保留现有快照）。
     *
     * @param minIntervalMs 软节流间隔（默认 5 分钟内不重复请求）；传 0 强制拉取。
     */
    suspend fun refreshAccount(minIntervalMs: Long = 5 * 60_000L) {
        if (!TokenStore.isLoggedIn()) return
        val now = System.currentTimeMillis()
        // With the default 300000 ms, a call made 60 s after the previous one returns here.
        // Passing 0 always continues unless the clock has moved backwards.
        if (now - lastProfileSync < minIntervalMs) return
        // The timestamp is recorded before the request, so a failed refresh still starts a new
        // throttle window.
        lastProfileSync = now
        ProfileRepo.refresh().onSuccess { p ->
            val uid = if (p.uid > 0) p.uid.toString() else _state.value.uid
            _state.value = _state.value.copy(
                uid,
                p.nickname.ifBlank { _state.value.nickname },
                true,
                p.signature, p.avatarUrl,
            )
        }
    }

    /** 把「我的」快照同步成最新资料（昵称/签名/头像）；传 null 的字段保持不变。 */
    fun syncSnapshot(nickname: String? = null, signature: String? = null, avatarUrl: String? = null) {
        _state.value = _state.value.copy(
            nickname = nickname ?: _state.value.nickname,
            signature = signature ?: _state.value.signature,
            avatarUrl = avatarUrl ?: _state.value.avatarUrl,
        )
    }

    // ---- AccountRepo（泛型接口，账号态保留客户端侧）----

    override val isLoggedIn: Boolean get() = TokenStore.isLoggedIn()

    /** 手机号末四位（绑定/换绑文案用）。 */
    fun phoneTail(): String = TokenStore.phone.takeLast(4)

    /** 发送验证码。手机号登录流程第一步。 */
    suspend fun sendSms(phone: String): ApiResponse =
        Api.client.call("POST", "/auth/sms", JSONObject().put("phone", phone).toString(), false)

    /** 用验证码登录（/auth/login）：成功则持久化 token 并刷新快照。 */
    suspend fun loginWithCode(phone: String, code: String): Result<AccountInfo> {
        val resp = Api.client.call("POST", "/auth/login",
            JSONObject().put("phone", phone).put("code", code).toString(), false)
        // Any non-ok response ends here with the server's message or the given default; parseLogin
        // is reached only for ok responses.
        if (!resp.ok) return Result.failure(IllegalStateException(resp.errorMessage("登录失败，请稍后再试")))
        return parseLogin(resp, phone)
    }

    private fun parseLogin(resp: ApiResponse, fallbackPhone: String): Result<AccountInfo> {
        // A null or malformed body both become a failure here, before any token is stored.
        val obj = runCatching { JSONObject(resp.body ?: "") }.getOrNull()
            ?: return Result.failure(IllegalStateException("登录失败：服务端响应异常"))
        val access = obj.optString("access_token")
        if (access.isBlank()) return Result.failure(IllegalStateException("登录失败：服务端未返回令牌"))
        val refresh = obj.optString("refresh_token")
        val user = obj.optJSONObject("user")
        // A missing user object gives uid 0, and the phone falls back to the one the caller
        // submitted, so TokenStore always gets a phone even from a minimal response.
        val uid = user?.optLong("id") ?: 0L
        val phone = user?.optString("phone")?.ifBlank { fallbackPhone } ?: fallbackPhone
        val nick = user?.optString("nickname")?.ifBlank { defaultNick(phone) } ?: defaultNick(phone)
        // Tokens and identity are persisted before the snapshot is updated, so a later load()
        // rebuilds the same account.
        TokenStore.save(access, refresh, uid, phone, nick)
        // 登录后是否需要补设密码。
        suggestSetPassword = !obj.optBoolean("has_password", user?.optBoolean("has_password", true) ?: true)
        val info = AccountInfo(uid.toString(), nick, true)
        _state.value = info
        return Result.success(info)
    }

    // ---- 密码登录 + 设置密码 ----
    /** 登录后是否建议用户设密码（账号尚无密码）。 */
    var suggestSetPassword: Boolean by androidx.compose.runtime.mutableStateOf(false)
        private set

    /** 换令牌类接口成功后持久化新令牌。 */
    private fun applyNewTokens(resp: ApiResponse) {
        // Leaves the current tokens untouched when the body is unreadable or carries no access
        // token. A blank refresh token also keeps the old one.
        val obj = runCatching { JSONObject(resp.body ?: "") }.getOrNull() ?: return
        val access = obj.optString("access_token")
        if (access.isNullOrBlank()) return
        TokenStore.accessToken = access
        obj.optString("refresh_token").takeIf { it.isNotBlank() }?.let { TokenStore.refreshToken = it }
    }

    /** 密码登录（/auth/login/password）。成功后在本机记住密码；服务端不可达时回落本机校验。 */
    suspend fun loginWithPassword(phone: String, password: String): Result<AccountInfo> {
        val resp = Api.client.call(
            "POST", "/auth/login/password",
            JSONObject().put("phone", phone).put("password", password).toString(), false,
        )
        if (resp.ok) {
            val r = parseLogin(resp, phone)
            // The password is remembered only after parseLogin succeeds, so a response without a
            // token does not store it.
            if (r.isSuccess) LocalAuth.remember(phone, password)
            return r
        }
        // 服务端不可达（code==0）：回落本地校验——输对且本机持有令牌则放行，保证无网也能进入。
        // 本机未保存该密码/密码不符 → 明确报错。
        if (resp.code == 0) {
            if (LocalAuth.verify(phone, password)) {
                // Offline success needs both a matching stored password and an existing token. A
                // correct password with no token still fails with the connect-first message.
                return if (TokenStore.isLoggedIn()) { load(); Result.success(_state.value) }
                else Result.failure(IllegalStateException("无网络，请先连网登录一次"))
            }
            return Result.failure(IllegalStateException("无网络，本机未保存该账号密码，请连网后登录"))
        }
        // 其余情况：透传服务端文案。
        return Result.failure(IllegalStateException(resp.errorMessage("手机号或密码错误")))
    }

    /** 首次设密码（免验证码，需已登录 /auth/password/set）。 */
    suspend fun setPassword(password: String): ApiResponse {
        val resp = Api.client.call(
            "POST", "/auth/password/set", JSONObject().put("password", password).toString(), true,
        )
        if (resp.ok) {
            // New tokens are applied before LocalAuth is updated. TokenStore.phone is not changed
            // by applyNewTokens, so the password is saved under the current account's phone.
            applyNewTokens(resp)
            LocalAuth.remember(TokenStore.phone, password)
            ProfileRepo.markPasswordSet()
        }
        return resp
    }

    /** 改密码（/auth/password/change）；成功后换新令牌并更新本机记住的密码。 */
    suspend fun changePassword(old: String, new: String): ApiResponse {
        val resp = Api.client.call(
            "POST", "/auth/password/change",
            JSONObject().put("old", old).put("new", new).toString(), true,
        )
        if (resp.ok) {
            applyNewTokens(resp)
            // The old entry is removed before the new password is stored, so only the new one
            // remains for offline checks.
            LocalAuth.forget(TokenStore.phone)
            LocalAuth.remember(TokenStore.phone, new)
            ProfileRepo.markPasswordSet()
        }
        return resp
    }

    /** 找回密码（/auth/password/reset，验证码鉴权、免登录）。成功则换新令牌。 */
    suspend fun resetPassword(phone: String, code: String, new: String): ApiResponse {
        val resp = Api.client.call(
            "POST", "/auth/password/reset",
            JSONObject().put("phone", phone).put("code", code).put("new", new).toString(), false,
        )
        // Reset does not reload the snapshot or mark the profile; it only swaps tokens and
        // remembers the new password under the submitted phone.
        if (resp.ok) { applyNewTokens(resp); LocalAuth.remember(phone, new) }
        return resp
    }

    /**
     * 登录入口（泛型接口）：仅支持 provider=="phone"，credential 为 "手机号:验证码"。
     */
    override suspend fun login(provider: String, credential: String): Result<AccountInfo> {
        if (provider != "phone") return Result.failure(IllegalArgumentException("暂不支持的登录方式：$provider"))
        // The first colon splits the credential, e.g. "13800001111:123456" gives idx 11, phone
        // "13800001111" and code "123456".
        val idx = credential.indexOf(':')
        // -1 means there is no colon and 0 means the phone part is empty. An empty code after the
        // colon is still sent to the server.
        if (idx <= 0) return Result.failure(IllegalArgumentException("credential 需为「手机号:验证码」"))
        return loginWithCode(credential.substring(0, idx).trim(), credential.substring(idx + 1).trim())
    }

    /**
     * 绑定手机号（/auth/bind-phone）：在当前身份上挂上真实手机号。
     * 成功后用返回的新 token 替换旧令牌，并刷新快照。
     */
    suspend fun bindPhone(phone: String, code: String, merge: Boolean = false): BindResult {
        val resp = Api.client.call(
            "POST", "/auth/bind-phone",
            JSONObject().put("phone", phone).put("code", code).put("merge", merge).toString(), true,
        )
        return parseBind(resp, phone)
    }

    /**
     * 微信授权码绑定（/auth/bind-wechat）。
     */
    @Throws(JSONException::class)
    suspend fun bindWechat(code: String, merge: Boolean = false): BindResult {
        val resp = Api.client.call(
            "POST", "/auth/bind-wechat",
            JSONObject().put("code", code).put("merge", merge).toString(), true,
        )
        return parseBind(resp, "")
    }

    /** 解析绑定响应：成功→用新token；409 can_merge→冲突(送合并确认)；其它→失败。 */
    private suspend fun parseBind(resp: ApiResponse, boundPhone: String): BindResult {
        val obj = runCatching { JSONObject(resp.body ?: "") }.getOrNull()
        // 409 + can_merge → 目标账号已存在，是否同意合并
        if (resp.code == 409 && obj?.optBoolean("can_merge", false) == true) {
            val t = obj.optJSONObject("target")
            // Missing target fields become uid 0 and empty strings, so callers must handle a merge
            // prompt without target details.
            return BindResult.NeedMerge(
                obj.optString("detail").ifBlank { "该账号已注册启航题库" },
                t?.optLong("uid", 0L) ?: 0L,
                t?.optString("nickname") ?: "",
                t?.optString("created_at") ?: "",
            )
        }
        if (!resp.ok) return BindResult.Fail(resp.errorMessage("绑定失败，请稍后再试"))
        // These are read only after an ok response; a null body gives uid 0 and merged false.
        val uid = obj?.optLong("uid", 0L) ?: 0L
        val merged = obj?.optBoolean("merged", false) ?: false
        // 优先取 token；为空则取 access_token（与登录一致）。
        val newAccess = (obj?.optString("token").orEmpty()).ifBlank { obj?.optString("access_token").orEmpty() }
        val newRefresh = obj?.optString("refresh_token").orEmpty()
        // 有新令牌才替换；为空则保留旧令牌、不覆盖（避免把已登录会话抹成游客）。
        if (newAccess.isNotBlank()) {
            // A uid of 0 keeps the stored uid, and a blank boundPhone, as in WeChat binding, keeps
            // the stored phone. The stored nickname is always kept.
            TokenStore.save(
                newAccess, newRefresh,
                if (uid > 0) uid else TokenStore.uid,
                boundPhone.ifBlank { TokenStore.phone }, TokenStore.nickname,
            )
        } else if (boundPhone.isNotBlank()) {
            // Without new tokens only the phone is updated, so the existing session stays valid.
            TokenStore.phone = boundPhone
        }
        // 合并成功 → 重置 profile/游标并立刻重拉
        if (merged) reloadAfterMerge()
        // Runs after any merge reload so the snapshot reflects the tokens and phone saved above.
        load()
        return BindResult.Ok(uid, merged)
    }

    /** 合并后处理：清 profile 缓存 → 重置拉取游标 → 刷新资料 → 立刻全量数据拉取（失败均忽略）。 */
    private suspend fun reloadAfterMerge() {
        // The profile cache is cleared and the pull cursor reset before refetching, so the
        // following pull starts over instead of continuing from the previous cursor.
        ProfileRepo.clear()
        CloudSyncService.resetPullCursor()
        // Exceptions are swallowed, so a failed refresh or pull never stops the bind from
        // returning Ok.
        runCatching { ProfileRepo.refresh() }
        runCatching { CloudSyncService.pullNow() }
    }

    /**
     * 退出登录（/auth/logout）：已登录则先通知服务端，再清本地 token 与资料缓存，回到游客态。
     */
    override suspend fun logout() {
        // The server reply is ignored; local sign-out below happens even if this request fails.
        if (TokenStore.isLoggedIn()) Api.client.call("POST", "/auth/logout", null, true)
        // Token, profile cache and snapshot are cleared in that order, so load() sees no token and
        // produces the guest state.
        TokenStore.clear()
        ProfileRepo.clear()
        load()
    }

    /** 手动云同步：先上传本机记录再拉取云端变更（[CloudSyncService.syncNow]）。 */
    suspend fun sync(): Result<Unit> = CloudSyncService.syncNow()

    /**
     * 删除账号与云端数据（DELETE /auth/account）。
     */
    suspend fun deleteAccount(): ApiResponse =
        Api.client.call("DELETE", "/auth/account", null, true)

    /**
     * 申请删除账号：调用 [deleteAccount]。
     */
    override suspend fun requestDeletion() {
        val resp = deleteAccount()
        // 服务端已删除（成功）或会话已失效（401）→ 清本地 token，回到游客态。
        if (resp.ok || resp.code == 401) {
            // Other failures, such as a network error, keep the local session, so the user stays
            // signed in.
            TokenStore.clear()
            load()
        }
    }

    // ---- 用户级数据导出 ----
    //
    // 收藏 / 答题进度 / 错题全在本地 [UserDb]，导出为 JSON 文件。

    /** 导出本地学习数据到文件；返回可见路径，未 [init] 或失败时返回 null。 */
    override suspend fun exportData(): String? = withContext(Dispatchers.IO) {
        // Returns null without touching storage when init has not run.
        val ctx = appCtx ?: return@withContext null
        // Any exception while building, writing or copying the export makes the whole call return
        // null.
        runCatching {
            val root = JSONObject().apply {
                put("exportedAt", System.currentTimeMillis())
                // Identity fields are read from TokenStore, so a guest export contains whatever
                // TokenStore holds while signed out.
                put("uid", TokenStore.uid)
                put("phone", TokenStore.phone)
                put("nickname", TokenStore.nickname)
                put("records", localRecords(ctx))
            }
            // 先写 App 专属目录（getExternalFilesDir 不依赖存储权限），
            // Android 10+ 再经 MediaStore 复制到公共下载目录；复制失败则返回专属目录路径。
            val ts = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US)
                .format(Date())
            // The timestamp is second-precision, so two exports in the same second produce the
            // same name and the second write replaces the private file.
            val fileName = "启航学习数据_$ts.json"
            val f = File(ctx.getExternalFilesDir(null), "export")
                .apply { mkdirs() }.resolve(fileName)
            // The file is written with an indent of 2. The Downloads copy is made from its bytes,
            // and the private file stays on disk.
            f.writeText(root.toString(2))
            val uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                saveToDownloads(ctx, fileName, f.readBytes()) else null
            // On Android 10 and later a successful copy returns "Download/<name>"; otherwise,
            // including on older versions, the absolute path of the private file is returned.
            uri ?: f.absolutePath
        }.getOrNull()
    }

    /** @return 下载目录中的可读路径（"Download/文件名"）；失败 null。 */
    private fun saveToDownloads(ctx: Context, fileName: String, bytes: ByteArray): String? =
        runCatching {
            val values = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
                put(MediaStore.MediaColumns.MIME_TYPE, "application/json")
                put(
                    MediaStore.MediaColumns.RELATIVE_PATH,
                    Environment.DIRECTORY_DOWNLOADS,
                )
            }
            // A null insert or a null output stream makes this return null, which tells exportData
            // to fall back to the private path.
            val uri = ctx.contentResolver.insert(
                MediaStore.Downloads.EXTERNAL_CONTENT_URI, values,
            ) ?: return@runCatching null
            ctx.contentResolver.openOutputStream(uri)?.use { it.write(bytes) }
                ?: return@runCatching null
            // 展示可读路径（近似）；真实句柄是 uri。
            "Download/$fileName"
        }.getOrNull()

    /** 本地各题状态 + 收藏 → 同步记录 JSON 数组。 */
    suspend fun localRecords(ctx: Context): JSONArray = withContext(Dispatchers.IO) {
        val dao = UserDb.get(ctx).dao()
        val states = dao.allStates()
        val favList = dao.allFav()
        // Keys join bankId and questionId with a NUL separator, so ("a","bc") and ("ab","c") stay
        // distinct as long as neither id contains that character.
        val favs = favList.associateBy { it.bankId + "\u0000" + it.questionId }
        val arr = JSONArray()
        val seen = HashSet<String>()
        for (s in states) {
            val key = s.bankId + "\u0000" + s.questionId
            seen.add(key)
            // graded 0 gives 0 whatever lastCorrect holds. A graded question gives 1 when the last
            // answer was correct, and 2 for any other lastCorrect value.
            val status = when {
                s.graded == 0 -> 0            // FRESH
                s.lastCorrect == 1 -> 1       // MASTERED
                else -> 2                     // WRONG
            }
            // updatedAt is the later of the answer time and the favourite time, e.g. lastAt 1000
            // with a favourite created at 2000 gives 2000.
            arr.put(record(s.bankId, s.questionId, status, s.wrongCount, if (key in favs) 1 else 0,
                s.attemptCount, maxOf(s.lastAt, favs[key]?.createdAt ?: 0L)))
        }
        for (f in favList) {
            // Favourites already written with their question state are skipped, so each key
            // appears at most once.
            if (f.bankId + "\u0000" + f.questionId in seen) continue
            // A favourite with no answer history becomes a fresh record with zero counts, star 1,
            // and its creation time as updatedAt.
            arr.put(record(f.bankId, f.questionId, 0, 0, 1, 0, f.createdAt))
        }
        arr
    }

    /** 拼一条同步记录；毫秒时间戳。 */
    private fun record(
        bankId: String, questionId: String, status: Int,
        wrongCount: Int, starCount: Int,
        totalAttempts: Int, updatedAt: Long,
    ): JSONObject = JSONObject()
        .put("bankId", bankId).put("questionId", questionId)
        .put("status", status)
        .put("wrongCount", wrongCount).put("starCount", starCount)
        .put("totalAttempts", totalAttempts).put("updatedAt", updatedAt)
        .put("deleted", false)

    // 默认昵称：「船员」+ 手机号末四位（不足四位仅「船员」）
    private fun defaultNick(phone: String): String = if (phone.length >= 4) "船员${phone.takeLast(4)}" else "船员"
}
