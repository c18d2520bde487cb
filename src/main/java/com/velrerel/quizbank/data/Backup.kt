package com.velrerel.quizbank.data

import android.content.ContentValues
import android.content.Context
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import com.velrerel.quizbank.data.db.UserDb
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Backup / restore of the learning-progress database ([UserDb], file user.db).
 * Restore overwrites user.db with a chosen .db file.
 */
object Backup {

    fun backupDir(ctx: Context): File =
        File(ctx.getExternalFilesDir(null), "backup").apply { mkdirs() }

    /** Export the current progress DB. Returns a status message. */
    fun export(ctx: Context): String { return try {
        // Runs before the copy because only user.db is copied, without its -wal or -shm files.
        UserDb.get(ctx).checkpoint()
        val src = ctx.getDatabasePath("user.db")
        if (!src.exists()) return "暂无数据可备份"
        // Locale.US keeps the digits ASCII. Two exports in the same second share a name, and the
        // second overwrites the first.
        val ts = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
        val name = "启航题库备份_$ts.db"
        val mirror = File(backupDir(ctx), name)
        src.copyTo(mirror, overwrite = true)
        // 同时放到「下载」目录，方便用户直接找到带走
        val downloaded = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            saveToDownloads(ctx, name, mirror.readBytes()) else null
        if (downloaded != null) "已备份到下载目录：$downloaded" else "已备份到：${mirror.absolutePath}"
    } catch (e: Exception) {
        "备份失败：${e.message}"
    } }

    /** Write bytes into the public Download collection via MediaStore (API 29+). */
    private fun saveToDownloads(ctx: Context, name: String, bytes: ByteArray): String? { return try {
        val values = ContentValues().apply {
            put(MediaStore.Downloads.DISPLAY_NAME, name)
            put(MediaStore.Downloads.MIME_TYPE, "application/octet-stream")
            put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
        }
        val uri = ctx.contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
        if (uri != null) {
            // If no stream opens, this returns null and export reports the app-folder copy
            // instead.
            ctx.contentResolver.openOutputStream(uri)?.use { it.write(bytes) } ?: return null
            "Download/$name"
        } else null
    } catch (_: Exception) { null } }

    /** List backups in the fixed directory, newest first. */
    fun list(ctx: Context): List<File> =
        backupDir(ctx).listFiles()?.filter { it.name.endsWith(".db") }
            ?.sortedByDescending { it.lastModified() } ?: emptyList()

    /** Restore user.db from [file], then reload the in-memory state. */
    fun restore(ctx: Context, file: File): String = try {
        // Must run before closing and overwriting, since only user.db is replaced and the open
        // instance is dropped.
        UserDb.get(ctx).checkpoint()
        UserDb.closeInstance()
        val user = ctx.getDatabasePath("user.db")
        file.copyTo(user, overwrite = true)
        // Removes the old journal files so they are not applied on top of the restored copy.
        File(user.path + "-wal").delete()
        File(user.path + "-shm").delete()
        Progress.reload(ctx)
        "已恢复：${file.name}"
    } catch (e: Exception) {
        "恢复失败：${e.message}"
    }
}
