/*
 * Reads a JSON object of question id to answer text from english/answers.json under the app's
 * external files directory and caches it. The cache is keyed by the file's absolute path and
 * modification time, so an unchanged file is not parsed again. Both get and refresh go through the
 * synchronized load.
 */
package com.velrerel.quizbank.data

import android.content.Context
import org.json.JSONObject
import java.io.File

/**
 * 外部答案文件：应用外部文件目录下的 english/answers.json
 * 格式：{"qid": "答案文本", ...}。
 * 文件的 lastModified 做缓存版本号，文件一改就重读。
 */
object ExternalAnswers {
    @Volatile private var cachedPath: String? = null
    @Volatile private var cached: Map<String, String> = emptyMap()
    @Volatile private var cachedMtime: Long = -1L

    private fun file(ctx: Context): File? {
        val dir = ctx.getExternalFilesDir(null) ?: return null
        return File(File(dir, "english"), "answers.json")
    }

    @Synchronized
    fun load(ctx: Context): Map<String, String> {
        val f = file(ctx) ?: return emptyMap()
        // A missing file gets mtime -1, so an empty result is cached until the file appears.
        val mtime = if (f.isFile) f.lastModified() else -1L
        val path = f.absolutePath
        if (cachedPath == path && cachedMtime == mtime) return cached
        cachedPath = path
        cachedMtime = mtime
        // A read or parse failure gives an empty map, just as a missing file does, and it stays
        // cached until the path or mtime changes.
        cached = if (!f.isFile) emptyMap() else try {
            val o = JSONObject(f.readText(Charsets.UTF_8))
            HashMap<String, String>(o.length()).apply {
                val keys = o.keys()
                while (keys.hasNext()) { val k = keys.next(); put(k, o.optString(k)) }
            }
        } catch (e: Throwable) {
            emptyMap()
        }
        return cached
    }

    /** 取某题的外部答案；文件里没有或为空白时返回 null。 */
    fun get(ctx: Context, questionId: String): String? = load(ctx)[questionId]?.takeIf { it.isNotBlank() }

    /** 强制忽略缓存重读。 */
    fun refresh(ctx: Context): Map<String, String> { cachedMtime = -1L; return load(ctx) }
}
