/*
 * Resolves logical asset paths to files under an on-disk res/ directory and reads them as text,
 * detecting gzip. It also keeps a JSON registry of installed packages in res_state.json, inside
 * that same directory. Every read goes through findFile, which tries the direct path, then package
 * subdirectories (the priority list first, then registry ids), then a name-only search of the
 * whole tree. The readers fall back to bundled assets and finally to "{}". init must run before
 * installed() returns anything, and registry writes in putInstalled reset the repositories'
 * in-memory caches.
 */
package com.velrerel.quizbank.api

import android.content.Context
import com.velrerel.quizbank.data.ListeningRepo
import com.velrerel.quizbank.data.Repo
import com.velrerel.quizbank.data.WordRepo
import com.velrerel.quizbank.domain.JudgementRepo
import java.io.ByteArrayInputStream
import java.io.File
import java.io.InputStream
import java.util.LinkedHashMap
import java.util.zip.GZIPInputStream
import org.json.JSONObject

/**
 * 资源库存 + 统一读取器。
 *
 * 逻辑路径 = assets 下相对路径；已装包资源位于 `res/` 目录（外部 files 目录，无则内部 filesDir）。
 *
 * 查找顺序（取首个命中）：
 *  1. `res/<relPath>`
 *  2. 依次遍历 pkg id（[priority] 在前，其余已装包随后，去重）：先试 `res/<pkgId>/<relPath>`，
 *     再在 `res/<pkgId>/` 下按**文件名**递归查找
 *  3. 兜底：`res/` 下按**文件名**递归查找（跳过 tmp）
 * 全未命中 → 由 [openText] 回落 assets → 再回落 `{}`。
 *
 * 并发：[priority] 与 [appCtx] 为 `@Volatile` 引用。
 */
object ResourceStore {

    /** [findFile] 优先查找的 pkg id（按顺序）。 */
    @Volatile
    private var priority: List<String> = emptyList()

    /**
     * Replaces the whole list in one volatile write, so findFile sees either the old list or the
     * new one, never a partly built list.
     */
    internal fun setPriority(ids: List<String>) { priority = ids }

    /** 记下 application context 并建目录（幂等）。 */
    fun init(ctx: Context) {
        // Set before the directories are made; installed() returns an empty map until this field
        // is non-null.
        appCtx = ctx.applicationContext
        resDir(ctx).mkdirs()
        tmpDir(ctx).mkdirs()
    }

    @Volatile
    private var appCtx: Context? = null

    /**
     * 找到某资源在本地库存中的真实文件；无则 null（应走 assets 兜底）。[relPath] 形如 "stats/stats.json" /
     * "snapshot/asx/1/cjb.json"；反斜杠视作 "/"，前导 "/" 被去掉。解析见 class 注释。
     */
    fun findFile(ctx: Context, relPath: String): File? {
        // A path such as \stats\stats.json becomes stats/stats.json; a path that is blank after
        // trimming returns null.
        val rp = relPath.replace('\\', '/').trimStart('/')
        if (rp.isBlank()) return null
        val root = resDir(ctx)
        if (!root.isDirectory) return null
        // Only this last segment is used by the recursive searches, so snapshot/asx/1/cjb.json can
        // match any file named cjb.json, even one in another directory.
        val name = rp.substringAfterLast('/')
        // 1. 顶层。
        File(root, rp).takeIf { it.isFile }?.let { return it }

        // 2. 各 pkg 子目录：先按相对路径，再按文件名递归。
        for (pkgId in (priority + installedIds(ctx)).distinct()) {
            val pkgRoot = File(root, pkgId)
            if (!pkgRoot.isDirectory) continue
            File(pkgRoot, rp).takeIf { it.isFile }?.let { return it }
            // A name-only match inside this package wins over every later package, even one that
            // has the exact relative path.
            walkFind(pkgRoot, name)?.let { return it }
        }

        // 3. 兜底：在整个 res/ 下按文件名递归搜（跳过 tmp 暂存）。
        return walkFind(root, name, true)
    }

    /**
     * 读运行时资源全文，**自动探测 gzip**。
     * 优先级：本地库存（见 [findFile]）→ assets → `{}`。
     */
    fun openText(ctx: Context, asset: String): String {
        // If a local file is found but cannot be read or decoded, the lookup goes on to the asset
        // with the same path.
        findFile(ctx, asset)?.let { f -> runCatching { decodeResourceBytes(f.readBytes()) }.getOrNull()?.let { return it } }
        runCatching { ctx.assets.open(asset).use { it.readBytes() } }.getOrNull()?.let { return decodeResourceBytes(it) }
        return "{}"
    }

    /**
     * 读纯文本资源：优先本地库存中找到的文件——**不 gzip 解码**——否则回落 assets；都失败返回 `{}`。
     * gzip 资源请用 [openText]。
     */
    fun openTextPlain(ctx: Context, asset: String): String {
        findFile(ctx, asset)?.let { f -> runCatching { f.readText(Charsets.UTF_8) }.getOrNull()?.let { return it } } // 本地明文，不 gzip
        runCatching { ctx.assets.open(asset).use { it.readBytes() } }.getOrNull()?.let { return String(it, Charsets.UTF_8) } // assets 明文
        return "{}"
    }

    /** 直接按逻辑路径在本地库存起 [InputStream]；无则 null。 */
    fun openLocal(ctx: Context, relPath: String): InputStream? =
        findFile(ctx, relPath)?.let { runCatching { it.inputStream() }.getOrNull() }

    /** 是否命中本地库存。 */
    fun hasLocal(ctx: Context, relPath: String): Boolean = findFile(ctx, relPath) != null

    /** 读已装包注册表快照（id→记录）。未 init 返空。 */
    fun installed(): Map<String, InstalledPkg> {
        val ctx = appCtx ?: return emptyMap()
        val pkgs = readState(ctx).optJSONObject("installed") ?: return emptyMap()
        val out = LinkedHashMap<String, InstalledPkg>()
        for (k in pkgs.keys()) {
            val o = pkgs.optJSONObject(k) ?: continue
            // Missing fields become an empty string for version and sha256 and 0 for bytes and at;
            // entries that are not objects are skipped.
            out[k] = InstalledPkg(o.optString("version"), o.optString("sha256"), o.optLong("bytes", 0), o.optLong("at", 0))
        }
        return out
    }

    /** 已装包资源占用字节总和。 */
    fun totalBytes(ctx: Context): Long = dirSize(resDir(ctx))

    /** 删除全部已装包资源文件；保留空 res/ 与 tmp/。只清磁盘文件、不写 res_state.json。 */
    fun clearAll(ctx: Context) {
        val dir = resDir(ctx)
        // Every child of res/ is deleted, including tmp/ and res_state.json, each in its own
        // runCatching so one failure does not stop the rest; both directories are then made again.
        dir.listFiles()?.forEach { runCatching { it.deleteRecursively() } }
        dir.mkdirs(); tmpDir(ctx).mkdirs()
    }

    // ── 包内可见的目录与状态读写 ──
    internal fun resDir(ctx: Context): File =
        File(ctx.getExternalFilesDir(null) ?: ctx.filesDir, "res")
    internal fun tmpDir(ctx: Context): File = File(resDir(ctx), "tmp").apply { mkdirs() }
    internal fun stateFile(ctx: Context): File = File(resDir(ctx), "res_state.json")

    /**
     * Read-modify-write of the whole registry: an entry with the same id is replaced and all other
     * entries are kept.
     */
    internal fun putInstalled(ctx: Context, id: String, pkg: InstalledPkg) {
        val root = readState(ctx)
        val pkgs = root.optJSONObject("installed") ?: JSONObject()
        pkgs.put(id, JSONObject()
            .put("version", pkg.version).put("sha256", pkg.sha256)
            .put("bytes", pkg.bytes).put("at", pkg.at))
        root.put("installed", pkgs)
        writeState(ctx, root)
        // 装包后重置各仓库的内存缓存。
        invalidateCaches()
    }

    /** 重置各仓库的内存缓存（逐个尝试，失败忽略）。装包后调。 */
    private fun invalidateCaches() {
        // Each reset has its own runCatching, so a failure in one repository still lets the others
        // reset.
        runCatching { Repo.invalidateCache() }
        runCatching { WordRepo.reset() }
        runCatching { ListeningRepo.reset() }
        runCatching { JudgementRepo.reset() }
    }

    internal fun removeInstalled(ctx: Context, id: String) {
        val root = readState(ctx)
        // With no installed object there is nothing to remove and the file is not rewritten;
        // unlike putInstalled, no caches are reset here.
        val pkgs = root.optJSONObject("installed") ?: return
        pkgs.remove(id)
        root.put("installed", pkgs)
        writeState(ctx, root)
    }

    /**
     * A missing, unreadable or malformed file gives an empty object, which callers read as no
     * packages installed.
     */
    private fun readState(ctx: Context): JSONObject =
        runCatching { JSONObject(stateFile(ctx).readText(Charsets.UTF_8)) }.getOrNull() ?: JSONObject()

    private fun writeState(ctx: Context, root: JSONObject) {
        // A write failure is thrown to the caller, so an install is not reported done without it.
        run {
            val f = stateFile(ctx)
            f.parentFile?.mkdirs()
            f.writeText(root.toString(), Charsets.UTF_8)
        }
    }

    private fun installedIds(ctx: Context): List<String> {
        val pkgs = readState(ctx).optJSONObject("installed") ?: return emptyList()
        return pkgs.keys().asSequence().toList()
    }

    /** 按**文件名**递归查找：先查本层文件，再按名字顺序进子目录；[skipTmp] 为 true 时跳过名为 tmp 的目录。 */
    private fun walkFind(dir: File, name: String, skipTmp: Boolean = false): File? {
        val children = dir.listFiles() ?: return null
        // Files at this level are checked before any subdirectory, and names are sorted, so the
        // same tree always gives the same hit.
        children.sortedBy { it.name }.forEach { if (it.isFile && it.name == name) return it }
        children.sortedBy { it.name }.forEach { if (it.isDirectory && (!skipTmp || it.name != "tmp")) walkFind(it, name, skipTmp)?.let { r -> return r } }
        return null
    }

    /**
     * 资源字节 → 文本，**自动探测 gzip**（魔数 1f 8b）；否则按 UTF-8 原样解码。
     */
    private fun decodeResourceBytes(bytes: ByteArray): String {
        // Kotlin bytes are signed, so each one is masked with 0xff before comparing; 0x8b is
        // stored as -117. An array shorter than two bytes is decoded as plain UTF-8.
        return if (bytes.size >= 2 && bytes[0].toInt() and 0xff == GZIP_MAGIC_0 && bytes[1].toInt() and 0xff == GZIP_MAGIC_1) {
            GZIPInputStream(ByteArrayInputStream(bytes)).use { it.readBytes().toString(Charsets.UTF_8) }
        } else {
            String(bytes, Charsets.UTF_8)
        }
    }

    private const val GZIP_MAGIC_0 = 0x1f
    private const val GZIP_MAGIC_1 = 0x8b

    private fun dirSize(dir: File): Long {
        var n = 0L
        // The total counts everything under res/, including tmp/ and res_state.json.
        dir.listFiles()?.forEach { n += if (it.isDirectory) dirSize(it) else it.length() }
        return n
    }
}

/** 已装包记录（res_state.json 的 installed 项）；at 为秒。 */
data class InstalledPkg(val version: String, val sha256: String, val bytes: Long, val at: Long)
