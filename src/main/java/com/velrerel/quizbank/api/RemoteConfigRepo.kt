/*
 * Keeps config pulled from GET /config in process memory and layers it over LocalConfigRepo.
 * refresh runs on the IO dispatcher, parses the JSON body, overwrites flags and strings key by
 * key, and replaces banks, highNotice, activities and apk only when their sections are present and
 * usable. Readers may call flag, string, int or the accessor functions at any time; before a
 * successful refresh they fall through to LocalConfigRepo, the caller's default or
 * FALLBACK_ACTIVITIES. Nothing is persisted, so a restart goes back to local values.
 */
package com.velrerel.quizbank.api

import com.velrerel.quizbank.ui.HomeActivity
import com.velrerel.quizbank.ui.HomeNotice
import com.velrerel.quizbank.ui.QhIcons
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

/**
 * 远程配置仓库
 *
 * 定位：**覆盖层**，增强而非替代 LocalConfigRepo。优先级：
 *   已拉取的远程 flags/strings  >  LocalConfigRepo(codeFallback)
 *
 * 拉取失败/从未拉过：[flag]/[string] 无条件透传 [LocalConfigRepo]，App 行为不变。
 * 拉取成功的 key 覆盖写入内存表，下次读取命中远程值。
 *
 * 离线期间为自然缓存（进程存活期间内存命中；重启后回落本地）。
 */
object RemoteConfigRepo : ConfigRepo {
    /**
     * Keys are only added or overwritten, never removed, so a key the server stops sending keeps
     * its last pulled value until the process ends.
     */
    private val flags = ConcurrentHashMap<String, Boolean>()
    private val strings = ConcurrentHashMap<String, String>()

    private val ints = ConcurrentHashMap<String, Int>()

    /** 已拉取的题库版本（含 url/sha256）。始终可读，只是默认空。 */
    @Volatile var banks: List<com.velrerel.quizbank.api.BankVersion> = emptyList()
        private set

    /** 服务端下发的首个 level=high 且标题非空的公告；null 即不渲染。 */
    @Volatile var highNotice: HomeNotice? = null
        private set

    /** 主页活动入口列表。优先服务端，本地固定种子兜底。 */
    @Volatile var activities: List<HomeActivity> = emptyList()
        private set

    /** 外链 APK 版本信息（仅 versionCode>0 时写入）。 */
    @Volatile var apk: ApkVersion? = null
        private set

    /**
     * While activities is empty, which is its starting value, callers get the four local seed
     * entries.
     */
    fun homeActivities(): List<HomeActivity> = activities.ifEmpty { FALLBACK_ACTIVITIES }

    fun highNoticeOrNull(): HomeNotice? = highNotice

    fun apkVersion(): ApkVersion? = apk

    /**
     * A key absent from the remote table goes to LocalConfigRepo, but a pulled false still
     * overrides a local true.
     */
    override fun flag(key: String): Boolean =
        flags[key] ?: LocalConfigRepo.flag(key)

    override fun string(key: String, default: String): String =
        strings[key] ?: LocalConfigRepo.string(key, default)

    /**
     * Unlike flag and string, a miss returns the caller's default directly, without consulting
     * LocalConfigRepo.
     */
    override fun int(key: String, default: Int): Int =
        ints[key] ?: default

    /** 已知题库版本（远程没下发时为空列表）。 */
    fun bankVersions(): List<BankVersion> = banks

    /**
     * 拉取；成功则覆盖写入内存表。失败只返回失败结果，不影响既有缓存/本地 fallback。
     */
    suspend fun refresh(): Result<Unit> = withContext(Dispatchers.IO) {
        // Any exception thrown below, including a JSON parse error, becomes Result.failure;
        // sections already written before the exception stay written.
        runCatching<Unit> {
            val resp = Api.client.call("GET", "/config", null, auth = false)
            // A non-ok response throws before any parsing, so a failed request leaves every table
            // and property unchanged.
            if (!resp.ok) error(resp.errorMessage())

            // A null body parses as an empty object, so every section is skipped and refresh still
            // returns success.
            val o = JSONObject(resp.body ?: "{}")
            o.optJSONObject("flags")?.let { f ->
                val it = f.keys()
                while (it.hasNext()) {
                    val k = it.next()
                    // optBoolean yields false for a value that is neither a boolean nor the text
                    // true, so a malformed entry overrides the local flag with false.
                    flags[k] = f.optBoolean(k)
                }
            }
            o.optJSONObject("strings")?.let { s ->
                val it = s.keys()
                while (it.hasNext()) {
                    val k = it.next()
                    // Non-string values are stored in their text form.
                    strings[k] = s.optString(k)
                }
            }
            // 题库版本（服务端可无此字段 → 保持原值）
            o.optJSONArray("banks")?.let { arr ->
                banks = List(arr.length()) { i ->
                    val b = arr.optJSONObject(i)
                    // Non-object elements are dropped, and missing fields become empty strings and
                    // size 0. A present but empty array replaces banks with an empty list.
                    if (b == null) null
                    else BankVersion(
                        bankId = b.optString("bankId"),
                        version = b.optString("version"),
                        url = b.optString("url"),
                        sha256 = b.optString("sha256"),
                        size = b.optLong("size", 0),
                    )
                }.filterNotNull()
            }
            // The first qualifying element wins: for [{level:normal,title:A},{level:HIGH,title:B}]
            // the result is B. If the array is present but nothing qualifies, highNotice is reset
            // to null.
            o.optJSONArray("notices")?.let { arr ->
                highNotice = (0 until arr.length()).asSequence()
                    .mapNotNull { arr.optJSONObject(it) }
                    .mapNotNull { n ->
                        val level = n.optString("level").ifBlank { "normal" }
                        val title = n.optString("title")
                        // A blank level counts as normal and never qualifies; a match is stored
                        // with the level normalised to lowercase high.
                        if (title.isBlank() || !level.equals("high", ignoreCase = true)) null
                        else HomeNotice(
                            title = title,
                            body = n.optString("body").ifBlank { n.optString("subtitle") },
                            level = "high",
                            route = n.optString("route"),
                        )
                    }
                    .firstOrNull()
            }
            // Example: {key:"seed_member", title:"X"} with no route gets the gift icon and an
            // empty route. desc prefers subtitle over desc.
            o.optJSONArray("activities")?.let { arr ->
                val list = List(arr.length()) { i ->
                    val a = arr.optJSONObject(i) ?: return@List null
                    val title = a.optString("title")
                    if (title.isBlank()) return@List null
                    // The icon comes from route, or from key when route is blank. Unknown values
                    // get the bookmark icon. route stays the raw route and may be blank.
                    HomeActivity(
                        icon = when (a.optString("route").ifBlank { a.optString("key") }) {
                            "partner" -> QhIcons.Users
                            "seed", "seed_member" -> QhIcons.Gift
                            "fix", "correct" -> QhIcons.Edit
                            "invite" -> QhIcons.Party
                            "team", "study_team" -> QhIcons.Users
                            else -> QhIcons.Bookmark
                        },
                        title = title,
                        desc = a.optString("subtitle").ifBlank { a.optString("desc") },
                        route = a.optString("route"),
                    )
                }.filterNotNull()
                // 服务端给了空列表时保留原值
                if (list.isNotEmpty()) activities = list
            }
            // 外链 APK 版本（可无此字段 → 保持原值）。
            o.optJSONObject("apk")?.let { a ->
                val vc = a.optInt("versionCode", 0)
                // A missing, zero or negative versionCode leaves the previous apk in place; sha256
                // is stored trimmed and lowercased.
                if (vc > 0) apk = ApkVersion(
                    versionCode = vc,
                    versionName = a.optString("versionName"),
                    url = a.optString("url"),
                    size = a.optLong("size", 0),
                    sha256 = a.optString("sha256").trim().lowercase(),
                    notes = a.optString("notes"),
                )
            }
        }
    }
}
