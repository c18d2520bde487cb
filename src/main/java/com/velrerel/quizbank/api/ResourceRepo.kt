/*
 * Keeps an in-memory list of resource packages parsed from the "resources" array of GET /config,
 * compares each package with what ResourceStore reports as installed, and downloads packages one
 * at a time through ResourceDownloader. The list starts empty, so refresh must succeed before
 * state checks, downloads or size totals see any package. Both init and refresh pass the list
 * order to ResourceStore as priority. Auto-update and guide-skip flags live in private
 * SharedPreferences.
 */
package com.velrerel.quizbank.api

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * 资源仓库：从云端 /config 读取资源包列表（不硬编码于源码），
 * 判定每个包的 NOT_INSTALLED / INSTALLED / OUTDATED 状态，并彼此独立更新。
 */
object ResourceRepo {
    private const val PREFS = "res_prefs"
    private const val K_AUTO = "res_auto_update"
    private const val K_GUIDE_SKIP = "res_guide_skip"

    /**
     * Set by init; only the no-argument isGuideSkipped reads it.
     */
    @Volatile private var appCtx: Context? = null
    /**
     * Only replaced as a whole, never mutated, so readers on other threads see either the old or
     * the new list.
     */
    @Volatile private var list: List<ResourcePkg> = emptyList()

    fun init(ctx: Context) {
        appCtx = ctx.applicationContext
        ResourceStore.init(ctx)
        // Before any successful refresh, this passes an empty priority list.
        ResourceStore.setPriority(list.map { it.id })
    }

    fun packages(): List<ResourcePkg> = list

    /** 从云端拉取资源列表（GET /config 的 resources 字段）。 */
    suspend fun refresh(): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            val r = Api.client.call("GET", "/config", null, auth = false)
            if (!r.ok) error(r.errorMessage())
            // A null body is treated as "{}", so the package list becomes empty instead of the
            // call failing.
            val cfg = JSONObject(r.body ?: "{}")
            val arr = cfg.optJSONArray("resources")
            val out = ArrayList<ResourcePkg>(arr?.length() ?: 0)
            if (arr != null) for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                // Entries without an id are dropped, because every lookup below matches on id.
                val id = o.optString("id"); if (id.isBlank()) continue
                out.add(ResourcePkg(
                    id, o.optString("name"), o.optString("desc"),
                    o.optString("version"), o.optLong("size", 0L),
                    o.optString("sha256"), o.optString("url"),
                    o.optBoolean("required", false), o.optString("group"),
                    o.optString("kind", "text")))
            }
            // Assigned only after the whole array parses, so a failed request or parse keeps the
            // previous list.
            list = out
            ResourceStore.setPriority(out.map { it.id })   // 优先级：按云端列表顺序(上→下)
        }
    }

    /** 三态判定。有 sha256 且一致 → 最新；无 sha256 时版本号一致亦视为最新。 */
    fun stateOf(id: String): PkgState {
        val p = list.firstOrNull { it.id == id }
        val l = ResourceStore.installed()[id]
        // A package that is no longer listed but still installed counts as INSTALLED, so it is
        // never reported OUTDATED.
        if (p == null) return if (l != null) PkgState.INSTALLED else PkgState.NOT_INSTALLED
        if (l == null) return PkgState.NOT_INSTALLED
        // The hash check ignores case, so local "AB12" matches listed "ab12". A listed hash of
        // "ab" against a local "cd" gives OUTDATED even when the versions match.
        val shaOk = p.sha256.isNotBlank() && l.sha256.equals(p.sha256, true)
        // Version is compared only when the listed hash is blank, e.g. "1.2" and "1.2" gives
        // INSTALLED.
        val verOk = p.sha256.isBlank() && p.version == l.version
        return if (shaOk || verOk) PkgState.INSTALLED else PkgState.OUTDATED
    }

    /** 顺序下载勾选的包（各自独立下载），进度回调 (id, p)；返回首个错误。 */
    suspend fun downloadSelected(
        ctx: Context, ids: List<String>, onlyWifi: Boolean,
        onProgress: (id: String, p: Float) -> Unit
    ): Result<Unit> = withContext(Dispatchers.IO) {
        // An empty selection succeeds before the Wi-Fi check.
        if (ids.isEmpty()) return@withContext Result.success(Unit)
        if (onlyWifi && !ResourceDownloader.isWifi(ctx))
            return@withContext Result.failure(IllegalStateException("仅 WiFi 下载"))
        var firstErr: Throwable? = null
        for (id in ids) {
            // Ids missing from the current list are skipped without an error.
            val p = list.firstOrNull { it.id == id } ?: continue
            val r = ResourceDownloader.download(ctx, p) { f -> onProgress(id, f) }
            // Later packages still download after a failure; only the first error is returned.
            if (r.isFailure && firstErr == null) firstErr = r.exceptionOrNull()
        }
        if (firstErr != null) Result.failure(firstErr) else Result.success(Unit)
    }

    /** 自动更新：静默更新所有过期包，返回成功更新的个数。 */
    suspend fun autoUpdateIfWifi(ctx: Context): Int = withContext(Dispatchers.IO) {
        // Returns 0 only when the preference is off.
        if (!autoUpdateEnabled(ctx)) return@withContext 0
        var n = 0
        for (p in list) {
            if (stateOf(p.id) == PkgState.OUTDATED) {
                val r = ResourceDownloader.download(ctx, p) { }
                if (r.isSuccess) n++
            }
        }
        n
    }

    /**
     * Defaults to true when the flag was never saved.
     */
    fun autoUpdateEnabled(ctx: Context): Boolean =
        ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getBoolean(K_AUTO, true)

    fun setAutoUpdate(ctx: Context, on: Boolean) {
        ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putBoolean(K_AUTO, on).apply()
    }

    /** 是否还有必装资源未安装或已过期。 */
    fun needsFirstDownload(): Boolean =
        list.any { it.required && stateOf(it.id) != PkgState.INSTALLED }

    /** 新手引导是否已跳过。 */
    fun isGuideSkipped(ctx: Context): Boolean =
        ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getBoolean(K_GUIDE_SKIP, false)

    /** 便捷版：用 init() 保存的 appContext；未 init 时返回 false。 */
    fun isGuideSkipped(): Boolean = appCtx?.let { isGuideSkipped(it) } ?: false

    fun setGuideSkipped(ctx: Context, skipped: Boolean) {
        ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putBoolean(K_GUIDE_SKIP, skipped).apply()
    }

    fun totalSizeOf(ids: List<String>): Long {
        if (ids.isEmpty()) return 0
        // The set counts a repeated id once, and unknown ids add nothing. For example, [a, a, x]
        // with a of size 10 gives 10.
        val set = ids.toHashSet()
        return list.filter { it.id in set }.sumOf { it.size }
    }
}
