/*
 * Server stand-in for tests (see StubServer.kt; run in-process by the tests and
 * `mvn -B test -Dtest=AppStart`, the app pointed at it through the system property quizbank.baseUrl).
 * This file covers accounts: SMS codes (returned as debug_code), sign-in by code or password,
 * access/refresh tokens with expiry (401 → /auth/refresh → retry), passwords, phone binding with
 * merge, logout, account deletion, profiles, avatars, public user cards and sync records.
 */
package stubs

import java.security.MessageDigest
import java.security.SecureRandom
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import org.json.JSONArray
import org.json.JSONObject

internal class User(val id: Long, var phone: String, var nickname: String) {
    var pwSalt = ""
    var pwHash = ""
    var avatarUrl = ""
    var signature = ""
    val createdAt = now()
    var lastLogin = 0L
    /** Days the account signed in or used the app while signed in (seed campaign 登录打卡). */
    val loginDays = HashSet<LocalDate>()
    /** Days with answer records (team attendance: 每天有做题记录就算出现一天). */
    val activeDays = HashSet<LocalDate>()
    var vipLevel: String? = null
    var vipExpireAt: String? = null
    /** Sync records by "bankId|questionId". */
    val records = HashMap<String, Rec>()
}

/** A stored sync record; [stamp] is the server time it was stored, what /sync/pull's since compares. */
internal class Rec(val json: JSONObject, val updatedAt: Long, val stamp: Long)

internal object Accounts {
    private class Session(val uid: Long, var access: String, var accessExp: Long, var refresh: String, var refreshExp: Long)
    private class Sms(val code: String, val exp: Long, val sentAt: Long, var tries: Int = 0)

    private const val ACCESS_TTL = 2 * 3600_000L
    private const val REFRESH_TTL = 30 * 24 * 3600_000L
    private const val SMS_TTL_S = 300
    private const val MAX_AVATAR = 512 * 1024
    private val PHONE = Regex("^1\\d{10}$")
    private val PASSWORD = Regex("^\\d{6,20}$")
    private val rnd = SecureRandom()

    val users = LinkedHashMap<Long, User>()
    private val byPhone = HashMap<String, Long>()
    private val sessions = ArrayList<Session>()
    private val sms = HashMap<String, Sms>()
    private val avatars = HashMap<String, ByteArray>()
    private var nextId = 10001L
    private var lastStamp = 0L

    fun reset() {
        users.clear(); byPhone.clear(); sessions.clear(); sms.clear(); avatars.clear()
        nextId = 10001L; lastStamp = 0L
    }

    fun expireAccess() = sessions.forEach { it.accessExp = 0L }

    fun endSmsCooldown() = sms.replaceAll { _, s -> Sms(s.code, s.exp, 0L, s.tries) }

    /** Strictly increasing server time, so a pull's server_time never equals a later record's stamp. */
    private fun tick(): Long = maxOf(now(), lastStamp + 1).also { lastStamp = it }

    /** The signed-in user of [r] (Bearer access token), or 401. Marks today as a login day. */
    fun user(r: Req): User {
        val token = r.header("Authorization")?.removePrefix("Bearer ")?.trim().orEmpty()
        val s = sessions.firstOrNull { token.isNotEmpty() && it.access == token } ?: throw Fail(401, "请先登录")
        if (s.accessExp < now()) throw Fail(401, "登录已过期")
        return users.getValue(s.uid).also { it.loginDays.add(today()) }
    }

    private fun token(): String = ByteArray(24).also { rnd.nextBytes(it) }.let(::hex)

    private fun issue(u: User): JSONObject {
        val s = Session(u.id, token(), now() + ACCESS_TTL, token(), now() + REFRESH_TTL)
        sessions.add(s)
        return JSONObject().put("access_token", s.access).put("refresh_token", s.refresh)
            .put("token_type", "bearer").put("expires_in", ACCESS_TTL / 1000)
    }

    private fun hash(salt: String, pw: String) =
        hex(MessageDigest.getInstance("SHA-256").digest((salt + pw).toByteArray(Charsets.UTF_8)))

    private fun setPassword(u: User, pw: String) {
        if (!PASSWORD.matches(pw)) throw Fail(400, "密码需为 6~20 位数字")
        u.pwSalt = token()
        u.pwHash = hash(u.pwSalt, pw)
    }

    private fun passwordOk(u: User, pw: String) = u.pwHash.isNotEmpty() && hash(u.pwSalt, pw) == u.pwHash

    private fun phoneOf(r: Req): String = r.str("phone").also { if (!PHONE.matches(it)) throw Fail(400, "请输入 11 位手机号") }

    /** Checks the code last sent to [phone]; it is used up by [useCode] once the request succeeds. */
    private fun checkCode(phone: String, code: String) {
        val s = sms[phone] ?: throw Fail(400, "请先获取验证码")
        if (s.exp < now()) { sms.remove(phone); throw Fail(400, "验证码已过期，请重新获取") }
        if (s.code != code) {
            if (++s.tries >= 5) sms.remove(phone)
            throw Fail(400, "验证码错误")
        }
    }

    private fun useCode(phone: String) { sms.remove(phone) }

    private fun userByPhone(phone: String): User? = byPhone[phone]?.let { users[it] }

    private fun newUser(phone: String): User =
        User(nextId++, phone, "船员" + phone.takeLast(4)).also { users[it.id] = it; byPhone[phone] = it.id }

    private fun deleteUser(u: User) {
        Activities.onUserGone(u)
        users.remove(u.id); byPhone.remove(u.phone)
        sessions.removeAll { it.uid == u.id }
    }

    private fun loginReply(u: User): JSONObject {
        u.lastLogin = now()
        u.loginDays.add(today())
        val user = JSONObject().put("id", u.id).put("phone", u.phone).put("nickname", u.nickname)
            .put("has_password", u.pwHash.isNotEmpty())
        return issue(u).put("user", user).put("has_password", u.pwHash.isNotEmpty())
    }

    fun profileJson(u: User): JSONObject = JSONObject()
        .put("uid", u.id).put("phone", u.phone).put("nickname", u.nickname)
        .put("avatar_url", u.avatarUrl).put("signature", u.signature)
        .put("has_password", u.pwHash.isNotEmpty()).put("wx_bound", false)
        .put("vip_level", u.vipLevel ?: JSONObject.NULL).put("vip_expire_at", u.vipExpireAt ?: JSONObject.NULL)
        .put("last_login", if (u.lastLogin > 0) isoTime(u.lastLogin) else JSONObject.NULL)

    fun register() {
        StubServer.route("POST", "/auth/sms") { r ->
            val phone = phoneOf(r)
            val last = sms[phone]
            if (last != null && now() - last.sentAt < 60_000) throw Fail(429, "验证码发送太频繁，请稍后再试")
            val code = "%06d".format(rnd.nextInt(1_000_000))
            sms[phone] = Sms(code, now() + SMS_TTL_S * 1000L, now())
            // No SMS gateway here: the code goes back to the app, which fills it in.
            ok().put("expire_in", SMS_TTL_S).put("debug_code", code)
        }
        StubServer.route("POST", "/auth/login") { r ->
            val phone = phoneOf(r)
            checkCode(phone, r.str("code"))
            useCode(phone)
            loginReply(userByPhone(phone) ?: newUser(phone))
        }
        StubServer.route("POST", "/auth/login/password") { r ->
            val u = userByPhone(r.str("phone"))
            if (u == null || !passwordOk(u, r.json.optString("password"))) throw Fail(400, "手机号或密码错误")
            loginReply(u)
        }
        StubServer.route("POST", "/auth/refresh") { r ->
            val rt = r.str("refresh_token")
            val s = sessions.firstOrNull { rt.isNotEmpty() && it.refresh == rt && it.refreshExp >= now() }
                ?: throw Fail(401, "登录已失效，请重新登录")
            s.access = token(); s.accessExp = now() + ACCESS_TTL
            s.refresh = token(); s.refreshExp = now() + REFRESH_TTL
            JSONObject().put("access_token", s.access).put("refresh_token", s.refresh).put("expires_in", ACCESS_TTL / 1000)
        }
        StubServer.route("POST", "/auth/password/set") { r ->
            val u = user(r)
            if (u.pwHash.isNotEmpty()) throw Fail(400, "已设置过密码，请使用修改密码")
            setPassword(u, r.json.optString("password"))
            ok()
        }
        StubServer.route("POST", "/auth/password/change") { r ->
            val u = user(r)
            if (!passwordOk(u, r.json.optString("old"))) throw Fail(400, "原密码错误")
            setPassword(u, r.json.optString("new"))
            // Other devices are signed out; this one gets fresh tokens.
            sessions.removeAll { it.uid == u.id }
            issue(u).put("ok", true)
        }
        StubServer.route("POST", "/auth/password/reset") { r ->
            val phone = phoneOf(r)
            val u = userByPhone(phone) ?: throw Fail(400, "该手机号未注册")
            checkCode(phone, r.str("code"))
            setPassword(u, r.json.optString("new"))
            useCode(phone)
            sessions.removeAll { it.uid == u.id }
            ok()
        }
        StubServer.route("POST", "/auth/bind-phone") { r ->
            val u = user(r)
            val phone = phoneOf(r)
            checkCode(phone, r.str("code"))
            val other = userByPhone(phone)
            when {
                other == null -> {
                    useCode(phone)
                    byPhone.remove(u.phone); u.phone = phone; byPhone[phone] = u.id
                    ok().put("uid", u.id).put("merged", false)
                }
                other.id == u.id -> throw Fail(400, "已绑定该手机号")
                !r.json.optBoolean("merge") -> throw Fail(409, "该手机号已注册，可将当前账号的记录合并过去",
                    JSONObject().put("can_merge", true).put("target", JSONObject().put("uid", other.id)
                        .put("nickname", other.nickname).put("created_at", isoTime(other.createdAt))))
                else -> {
                    // Merge: this account's records and days move to the phone's account, then it is removed.
                    useCode(phone)
                    u.records.forEach { (k, v) -> if ((other.records[k]?.updatedAt ?: -1) <= v.updatedAt) other.records[k] = Rec(v.json, v.updatedAt, tick()) }
                    other.loginDays.addAll(u.loginDays); other.activeDays.addAll(u.activeDays)
                    deleteUser(u)
                    issue(other).put("ok", true).put("uid", other.id).put("merged", true)
                }
            }
        }
        StubServer.route("POST", "/auth/logout") { r ->
            user(r)
            val token = r.header("Authorization")?.removePrefix("Bearer ")?.trim()
            sessions.removeAll { it.access == token }
            ok()
        }
        StubServer.route("DELETE", "/auth/account") { r -> deleteUser(user(r)); ok() }

        StubServer.route("GET", "/me/profile") { r -> JSONObject().put("profile", profileJson(user(r))) }
        StubServer.route("POST", "/me/profile") { r ->
            val u = user(r)
            val nick = r.str("nickname")
            val sign = r.str("signature")
            if (nick.length !in 2..12) throw Fail(400, "昵称需为 2~12 个字")
            if (sign.length > 50) throw Fail(400, "签名最多 50 个字")
            u.nickname = nick; u.signature = sign
            JSONObject().put("profile", profileJson(u))
        }
        StubServer.route("POST", "/me/avatar") { r ->
            val u = user(r)
            val img = multipartFile(r, "avatar") ?: throw Fail(400, "未收到头像文件")
            if (img.isEmpty()) throw Fail(400, "图片为空")
            if (img.size > MAX_AVATAR) throw Fail(413, "图片过大，请重新裁剪")
            if (img.size < 3 || img[0] != 0xFF.toByte() || img[1] != 0xD8.toByte()) throw Fail(400, "仅支持 JPG 图片")
            val name = "${u.id}_${sha256(img).take(12)}.jpg"
            avatars[name] = img
            u.avatarUrl = "${StubServer.baseUrl}/avatars/$name"
            JSONObject().put("avatar_url", u.avatarUrl)
        }
        StubServer.route("GET", "/avatars/{name}") { r ->
            Raw(200, "image/jpeg", avatars[r.params[0]] ?: throw Fail(404, "图片不存在"))
        }
        StubServer.route("GET", "/users/{uid}/public") { r ->
            val u = r.params[0].toLongOrNull()?.let { users[it] } ?: throw Fail(404, "用户不存在")
            JSONObject().put("user", JSONObject().put("uid", u.id).put("nickname", u.nickname)
                .put("avatar_url", u.avatarUrl).put("signature", u.signature)
                .put("joined_days", ChronoUnit.DAYS.between(dayOf(u.createdAt), today()) + 1)
                .put("answer_count", u.records.values.sumOf { it.json.optInt("totalAttempts") })
                .put("is_vip", u.vipLevel != null))
        }

        StubServer.route("POST", "/sync/push") { r ->
            val u = user(r)
            val arr = r.json.optJSONArray("records") ?: throw Fail(400, "缺少 records")
            var accepted = 0
            for (i in 0 until arr.length()) {
                val rec = arr.optJSONObject(i) ?: continue
                val key = rec.optString("bankId") + "|" + rec.optString("questionId")
                if (rec.optString("bankId").isEmpty() || rec.optString("questionId").isEmpty()) continue
                val at = rec.optLong("updatedAt")
                // Last writer by updatedAt wins; an older copy of a record is not accepted.
                if ((u.records[key]?.updatedAt ?: -1) > at) continue
                u.records[key] = Rec(rec, at, tick())
                if (rec.optInt("totalAttempts") > 0 && at > 0) u.activeDays.add(dayOf(at))
                accepted++
            }
            JSONObject().put("accepted", accepted)
        }
        StubServer.route("GET", "/sync/pull") { r ->
            val u = user(r)
            val since = r.query["since"]?.toLongOrNull() ?: 0L
            val serverTime = tick()
            JSONObject().put("records", JSONArray(u.records.values.filter { it.stamp > since }.map { it.json }))
                .put("server_time", serverTime)
        }
    }

    /** The bytes of form field [field] in a multipart/form-data body, or null. */
    private fun multipartFile(r: Req, field: String): ByteArray? {
        val boundary = r.header("Content-Type")?.substringAfter("boundary=", "")?.trim('"')
            ?.takeIf { it.isNotEmpty() } ?: return null
        val b = r.body
        val delim = "\r\n--$boundary".toByteArray()
        var pos = indexOf(b, "--$boundary".toByteArray(), 0)
        while (pos >= 0) {
            val headStart = pos + boundary.length + 4
            val headEnd = indexOf(b, "\r\n\r\n".toByteArray(), headStart)
            val next = indexOf(b, delim, headStart)
            if (headEnd < 0 || next < 0) return null
            if (String(b, headStart, headEnd - headStart).contains("name=\"$field\"")) return b.copyOfRange(headEnd + 4, next)
            pos = next + 2
        }
        return null
    }

    private fun indexOf(hay: ByteArray, needle: ByteArray, from: Int): Int {
        outer@ for (i in from..hay.size - needle.size) {
            for (j in needle.indices) if (hay[i + j] != needle[j]) continue@outer
            return i
        }
        return -1
    }
}
