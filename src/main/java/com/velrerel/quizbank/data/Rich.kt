/*
 * Turns question HTML into plain text, lists its image sources, and finds the local image and
 * audio files those sources point to. images and plain work on the string alone. imgFile and
 * audioFile look under the app's external files directory and return null when that directory is
 * unavailable or the file is absent.
 */
package com.velrerel.quizbank.data

import android.content.Context
import java.io.File

/** 富文本工具：<img src="x.svg"> 按文件名映射到 externalFilesDir/images/x.svg，缺失返回 null */
object Rich {
    /**
     * Group 1 captures the src value between single or double quotes, and the lazy match takes the
     * first src in each tag.
     */
    private val IMG = Regex("""<img[^>]*?src\s*=\s*["']([^"']+)["'][^>]*>""", RegexOption.IGNORE_CASE)
    private val TAG = Regex("<[^>]+>")
    private val BR  = Regex("(?i)<br\\s*/?>")

    fun images(html: String): List<String> = IMG.findAll(html).map { it.groupValues[1] }.toList()

    /** HTML -> 纯文本，图片记为「［图］」，<br> 保留为换行 */
    fun plain(html: String): String {
        if (html.isEmpty()) return ""
        // Order matters: br tags become newlines and images become markers before TAG strips every
        // remaining tag; &amp; is decoded last, so "&amp;lt;" ends as "&lt;".
        return BR.replace(html, "\n")
            .replace(IMG, "［图］")
            .replace(TAG, "")
            .replace("&nbsp;", " ").replace("&lt;", "<")
            .replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&")
            .trim()
    }

    /** 把相对/绝对 src 映射到本地文件名（取末段） */
    fun imgFile(ctx: Context, src: String): File? {
        // Only the last path segment is kept, so "a/b/x.svg" and "x.svg" resolve to the same file.
        val name = src.substringAfterLast('/')
        val f = File(File(ctx.getExternalFilesDir(null) ?: return null, "images"), name)
        return if (f.isFile) f else null
    }

    /** 取本地语音文件（按音频 md5 定位）；缺失返回 null */
    fun audioFile(ctx: Context, md5: String, dir: String = "audio"): File? {
        if (md5.isBlank()) return null
        val f = File(File(ctx.getExternalFilesDir(null) ?: return null, dir), "$md5.mp3")
        return if (f.isFile) f else null
    }

    /**
     * Only looks for ".mp3" anywhere in the text, ignoring case, without parsing tags.
     */
    fun hasAudio(html: String): Boolean = html.contains(".mp3", ignoreCase = true)
}
