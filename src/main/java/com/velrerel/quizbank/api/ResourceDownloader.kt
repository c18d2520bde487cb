/*
 * Downloads a resource package as a zip, checks its size and SHA-256, unpacks it into its own
 * folder, and records it as installed through ResourceStore. download runs on the IO dispatcher
 * and retries downloadOnce then install, waiting longer before each new try. downloadOnce writes
 * to a single .part file and resumes it with an HTTP Range header, so a failed try leaves bytes
 * the next try can continue from. install deletes the .part file only after unzip succeeds.
 */
package com.velrerel.quizbank.api

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import java.util.zip.ZipInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

object ResourceDownloader {
    private val http: OkHttpClient by lazy { OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS).readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS).retryOnConnectionFailure(true).build() }
    /**
     * Retries after the first try, so the loop runs at most four times (attempt 0 to 3).
     */
    private const val MAX_RETRY = 3
    private class ShaMismatch(message: String) : Exception(message)
    /**
     * The wait before try k uses index k-1, clamped to the last entry; the three retries wait
     * 1000, 2000 and 4000 ms, 7 s in total.
     */
    internal val BACKOFF_MS = longArrayOf(1000, 2000, 4000)

    suspend fun download(ctx: Context, pkg: ResourcePkg,
                         onProgress: (Float) -> Unit): Result<Unit> = withContext(Dispatchers.IO) {
        val inst = ResourceStore.installed()[pkg.id]
        /**
         * The download is skipped only when both hashes are non-blank and match ignoring case; a
         * package with no expected hash is always fetched again.
         */
        if (inst != null && pkg.sha256.isNotBlank() && inst.sha256.equals(pkg.sha256, true)) {
            onProgress(1f); return@withContext Result.success(Unit)
        }
        ResourceStore.resDir(ctx).mkdirs()
        val tmp = ResourceStore.tmpDir(ctx).apply { mkdirs() }
        val part = File(tmp, "${pkg.id}.part")
        var lastErr: Throwable? = null
        var attempt = 0
        while (attempt <= MAX_RETRY) {
            if (attempt > 0) {
                val idx = (attempt - 1).coerceAtMost(BACKOFF_MS.size - 1)
                delay(BACKOFF_MS[idx])
            }
            try {
                downloadOnce(pkg, part, onProgress)
                install(ctx, pkg, part)
                onProgress(1f)
                return@withContext Result.success(Unit)
            } catch (e: Throwable) {
                lastErr = e
                // Only a hash mismatch deletes the partial file; other errors keep it so the next
                // try resumes from its length.
                if (e is ShaMismatch) runCatching { if (part.exists()) part.delete() }
                attempt++
            }
        }
        Result.failure(lastErr ?: IllegalStateException("下载失败"))
    }

    fun isWifi(ctx: Context): Boolean {
        // Returns false if the service, the active network or its capabilities are unavailable.
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
        val net = cm.activeNetwork ?: return false
        val cap = cm.getNetworkCapabilities(net) ?: return false
        return cap.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
    }

    private fun downloadOnce(pkg: ResourcePkg, part: File, onProgress: (Float) -> Unit) {
        // -1 means the size is unknown, which turns off every size check below.
        val expected = if (pkg.size > 0) pkg.size else -1L
        // .part 已完整 → 直接校验/安装，跳过重下
        var done = if (part.exists()) part.length() else 0L
        // A .part file of exactly the expected size, for example one left by a failed unzip, is
        // verified and returned without any request.
        if (expected > 0 && done == expected) { verify(pkg, part); return }
        if (expected > 0 && done > expected) { part.delete(); done = 0L }
        // 断点续传：磁盘已有大小即续传偏移（Range）
        if (part.exists()) done = part.length()
        val req = Request.Builder().url(pkg.url).get().apply {
            if (done > 0) header("Range", "bytes=$done-")
        }.build()
        http.newCall(req).execute().use { r ->
            if (!r.isSuccessful) {
                val code = r.code
                val msg = if (code == 416) {  // 范围越界，自清续传文件换整下
                    runCatching { part.delete() }
                    "HTTP 416"
                } else "HTTP $code"
                throw IOException(msg)
            }
            val body = r.body ?: throw IOException("空响应")
            // Resuming needs a 206 reply to a ranged request; a 200 carries the whole file, so old
            // bytes are dropped and the stream below opens without append.
            val resume = done > 0 && r.code == 206
            if (!resume && done > 0) runCatching { part.delete() }
            if (!resume) done = 0L
            val remaining = body.contentLength()
            // Example: resuming at done=300 with contentLength 700 and no known size gives total
            // 1000.
            val total = when {
                expected > 0 -> expected
                remaining > 0 -> (if (resume) done else 0L) + remaining
                else -> -1L
            }
            report(onProgress, done, total)
            FileOutputStream(part, resume).use { os ->
                val buf = ByteArray(64 * 1024); var n: Int
                body.byteStream().use { input ->
                    while (input.read(buf).also { n = it } >= 0) {
                        os.write(buf, 0, n); done += n; report(onProgress, done, total)
                    }
                    os.flush()
                }
            }
        }
        verify(pkg, part)
    }

    private fun verify(pkg: ResourcePkg, part: File) {
        // Size is checked only when the package declares one; ShaMismatch is a separate type so
        // download can tell it apart and discard the file.
        if (!part.isFile || part.length() == 0L) throw IOException("下载为空")
        if (pkg.size > 0 && part.length() != pkg.size) throw IOException("大小不符")
        if (pkg.sha256.isNotBlank()) {
            val hex = sha256(part)
            if (!hex.equals(pkg.sha256, true)) throw ShaMismatch("sha256 校验失败：$hex != ${pkg.sha256}")
        }
    }

    internal fun install(ctx: Context, pkg: ResourcePkg, part: File) {
        // When no hash was expected, the hash of the downloaded file is stored in the install
        // record.
        val sha = pkg.sha256.ifBlank { sha256(part) }
        val sizeBytes = if (pkg.size > 0) pkg.size else part.length()
        val target = File(ResourceStore.resDir(ctx), pkg.id)
        // Any earlier install of this id is removed entirely, so no stale files are mixed with the
        // new ones.
        if (target.exists()) target.deleteRecursively()
        target.mkdirs(); unzip(part, target)
        runCatching { part.delete() }
        // The timestamp is stored in seconds.
        ResourceStore.putInstalled(ctx, pkg.id,
            InstalledPkg(pkg.version, sha, sizeBytes, System.currentTimeMillis() / 1000))
    }

    private fun unzip(zip: File, target: File) {
        val canon = target.canonicalPath
        ZipInputStream(zip.inputStream().buffered()).use { zis ->
            var e = zis.nextEntry
            while (e != null) {
                val name = e.name.replace('\\', '/')
                // 跳过目录、空名与 mac 打包附加的 __MACOSX 元数据
                val skip = e.isDirectory || name.isBlank() || name.startsWith("__MACOSX/")
                if (!skip) {
                    val out = File(target, name); val outCanon = out.canonicalPath
                    // The canonical path must stay inside target; an entry such as "../x" resolves
                    // outside it and stops the unzip with an error.
                    if (outCanon != canon && !outCanon.startsWith(canon + File.separator))
                        throw IOException("非法 zip 条目：$name")
                    out.parentFile?.mkdirs()
                    out.outputStream().use { zis.copyTo(it) }
                }
                zis.closeEntry(); e = zis.nextEntry
            }
        }
    }

    private fun report(onProgress: (Float) -> Unit, done: Long, total: Long) {
        // Progress stays 0 while the total is unknown and is clamped in case more bytes arrive
        // than expected.
        onProgress(if (total > 0) (done.toDouble() / total).toFloat().coerceIn(0f, 1f) else 0f)
    }

    internal fun sha256(f: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        f.inputStream().use { s ->
            val b = ByteArray(65536); var n: Int
            while (s.read(b).also { n = it } >= 0) md.update(b, 0, n)
        }
        // Gives 64 lowercase hex characters; callers compare hashes ignoring case.
        return md.digest().joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }
}
