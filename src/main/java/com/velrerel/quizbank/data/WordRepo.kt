/*
 * Reads word lists from packaged asset files through ResourceStore.openText, parses their JSON
 * arrays into WordEntry lists and keeps them in memory. load handles the combined words.jsonz with
 * its own field names. loadBook handles per-book files with a richer schema, using parseForms and
 * parseExamples for the nested arrays. Every public method is synchronized on the object, so
 * checking and filling a cache happen under one lock, and reset makes the next call parse the file
 * again.
 */
package com.velrerel.quizbank.data

import android.content.Context

import com.velrerel.quizbank.api.ResourceStore

import org.json.JSONArray
import org.json.JSONObject

/**
 * 单词数据加载。对象级静态缓存（app 生命周期内只解析一次）。
 */
object WordRepo {

    @Volatile
    private var cache: List<WordEntry>? = null

    // 分本词库缓存，key = asset 文件名
    private val bookCache = HashMap<String, List<WordEntry>>()

    /** 清空内存缓存 */
    @Synchronized fun reset() { cache = null; bookCache.clear() }

    /** 总词库（words.jsonz） */
    @Synchronized
    fun load(ctx: Context): List<WordEntry> {
        // A list is cached only after the whole array parses, so a read or JSON error throws and
        // leaves the cache empty for a retry; an empty array is cached as an empty list.
        cache?.let { return it }
        val arr = JSONArray(readText(ctx, "words.jsonz"))
        val list = ArrayList<WordEntry>(arr.length())
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            val exArr = o.optJSONArray("examples")
            val examples = ArrayList<WordExample>(exArr?.length() ?: 0)
            if (exArr != null) {
                for (j in 0 until exArr.length()) {
                    val e = exArr.getJSONObject(j)
                    // Entries here take the example text as en, leave cn empty and keep audio
                    // without the prefix that parseExamples adds.
                    examples.add(WordExample(en = str(e, "text"), cn = "", audio = str(e, "audio")))
                }
            }
            list.add(WordEntry(
                word = str(o, "word"),
                audioEn = str(o, "audio_en"),
                audioUs = str(o, "audio_us"),
                frequency = o.optInt("frequency", 0),
                examples = examples,
            ))
        }
        cache = list
        return list
    }

    /** 分本词库（如 nautical500 / nautical2000） */
    @Synchronized
    fun loadBook(ctx: Context, assetName: String): List<WordEntry> {
        // Each asset name gets its own entry, so the same file name returns the same cached list
        // until reset.
        bookCache[assetName]?.let { return it }
        val arr = JSONArray(readText(ctx, assetName))
        val list = ArrayList<WordEntry>(arr.length())
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            val exArr = o.optJSONArray("examples")
            val examples = parseExamples(exArr)
            // Missing or null keys become "" or 0; dist entries are trimmed and blank ones are
            // dropped.
            list.add(WordEntry(
                word        = str(o, "word"),
                rank        = o.optInt("rank", 0),
                phoneticUk  = str(o, "phoneticUk"),
                phoneticUs  = str(o, "phoneticUs"),
                cn          = str(o, "cn"),
                en          = str(o, "en"),
                forms       = parseForms(o.optJSONArray("forms")),
                examTags    = str(o, "examTags"),
                category    = str(o, "category"),
                book        = str(o, "book"),
                examples    = examples,
                audioEn     = str(o, "audioEn"),
                audioUs     = str(o, "audioUs"),
                dist        = o.optJSONArray("dist")?.let { arr ->
                    (0 until arr.length()).map { arr.optString(it, "").trim() }.filter { it.isNotEmpty() }
                } ?: emptyList(),
                core        = str(o, "core"),
                freqBank    = o.optInt("freqBank", 0),
            ))
        }
        bookCache[assetName] = list
        return list
    }

    private fun parseForms(arr: JSONArray?): List<WordForm> {
        // A missing forms array gives an empty list; any element that is not an object makes
        // getJSONObject throw.
        if (arr == null) return emptyList()
        return (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            WordForm(name = str(o, "name"), value = str(o, "value"))
        }
    }

    private fun parseExamples(arr: JSONArray?): List<WordExample> {
        if (arr == null) return emptyList()
        return (0 until arr.length()).map { i ->
            val e = arr.getJSONObject(i)
            val audio = str(e, "audio")
            // A nonblank audio name such as "a.mp3" becomes "example/a.mp3"; a blank one stays "".
            WordExample(
                en    = str(e, "en"),
                cn    = str(e, "cn"),
                audio = if (audio.isNotBlank()) "example/$audio" else "",
                src   = str(e, "src"),
            )
        }
    }

    private fun readText(ctx: Context, asset: String): String =
        ResourceStore.openText(ctx, asset)

    /** 安全读字符串（防 JSON 里 null 被当成字面量 "null"） */
    private fun str(obj: JSONObject, key: String): String =
        if (obj.isNull(key)) "" else obj.optString(key, "")
}
