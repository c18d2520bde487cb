/*
 * Parses a JSON listening bank, read as text through ResourceStore, into a ListeningData and keeps
 * one instance per asset name. The query helpers take that loaded data as an argument and filter
 * its question list, so load must run before any of them. reset empties the cache, and the next
 * load for a name reads and parses the asset again.
 */
package com.velrerel.quizbank.data

import android.content.Context
import com.velrerel.quizbank.api.ResourceStore
import org.json.JSONArray
import org.json.JSONObject

/**
 * Loads the listening bank through [ResourceStore] and caches it per asset
 * name for later reads. All queries run in memory.
 */
object ListeningRepo {
    private val cache = HashMap<String, ListeningData>()

    @Synchronized
    fun reset() { cache.clear() }

    @Synchronized
    fun load(ctx: Context, assetName: String = "listening.jsonz"): ListeningData {
        // A cache hit returns the same instance, so every caller shares one ListeningData for a
        // given asset name.
        cache[assetName]?.let { return it }
        // If reading or parsing throws, the exception propagates and nothing is cached, so a later
        // call tries again.
        val root = JSONObject(readText(ctx, assetName))
        val data = ListeningData(
            total = root.optInt("total", 0),
            chapters = parseChapters(root.optJSONArray("chapters")),
            questions = parseQuestions(root.optJSONArray("questions")),
            presetDeletedIds = parseStringList(root.optJSONArray("presetDeletedIds")),
        )
        // The entry is stored only after every section has parsed without error.
        cache[assetName] = data
        return data
    }

    /**
     * Exact string match on contentId; no match gives an empty list.
     */
    fun questionsByChapter(data: ListeningData, chapterId: String): List<ListeningQuestion> =
        data.questions.filter { it.contentId == chapterId }

    fun questionsByType(data: ListeningData, type: String): List<ListeningQuestion> =
        data.questions.filter { it.type == type }

    /**
     * The main question's `key` is a `;`-joined list of question ids.
     * Returns the questions found for those ids, in the listed order.
     */
    fun subQuestions(data: ListeningData, mainQuestionId: String): List<ListeningQuestion> {
        val main = data.questions.firstOrNull { it.id == mainQuestionId } ?: return emptyList()
        // For example, a key of "a; b;;c" yields the ids a, b and c. A null key gives an empty
        // list.
        val keys = main.key?.split(';')?.map { it.trim() }?.filter { it.isNotEmpty() } ?: return emptyList()
        // If two questions share an id, associateBy keeps the last one.
        val byId = data.questions.associateBy { it.id }
        // Ids with no matching question are dropped. An id listed twice returns its question
        // twice.
        return keys.mapNotNull { byId[it] }
    }

    private fun parseChapters(arr: JSONArray?): List<ListeningChapter> {
        if (arr == null) return emptyList()
        val list = ArrayList<ListeningChapter>(arr.length())
        for (i in 0 until arr.length()) {
            // getJSONObject throws on any element that is not an object, which aborts the whole
            // load.
            val o = arr.getJSONObject(i)
            list.add(
                ListeningChapter(
                    id = str(o, "id"),
                    title = str(o, "title"),
                    count = o.optInt("count", 0),
                    parent = nullableString(o, "parent"),
                )
            )
        }
        return list
    }

    private fun parseQuestions(arr: JSONArray?): List<ListeningQuestion> {
        if (arr == null) return emptyList()
        val list = ArrayList<ListeningQuestion>(arr.length())
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            list.add(
                ListeningQuestion(
                    id = str(o, "id"),
                    contentId = str(o, "contentId"),
                    type = str(o, "type"),
                    key = nullableString(o, "key"),
                    note = nullableString(o, "note"),
                    score = o.optDouble("score", 0.0),
                    t0 = nullableString(o, "t0"),
                    t1 = nullableString(o, "t1"),
                    t2 = nullableString(o, "t2"),
                    t3 = nullableString(o, "t3"),
                    t4 = nullableString(o, "t4"),
                    t5 = nullableString(o, "t5"),
                    t6 = nullableString(o, "t6"),
                    t7 = nullableString(o, "t7"),
                )
            )
        }
        return list
    }

    private fun parseStringList(arr: JSONArray?): List<String> {
        if (arr == null) return emptyList()
        val list = ArrayList<String>(arr.length())
        for (i in 0 until arr.length()) list.add(arr.optString(i, ""))
        return list
    }

    private fun readText(ctx: Context, asset: String) =
        ResourceStore.openText(ctx, asset)

    /**
     * isNull is true both for a missing key and for JSON null, so str turns either into "" and
     * nullableString turns either into null. Non-string values come back in their string form.
     */
    private fun str(obj: JSONObject, key: String) =
        if (obj.isNull(key)) "" else obj.optString(key, "")

    private fun nullableString(obj: JSONObject, key: String): String? =
        if (obj.isNull(key)) null else obj.optString(key, "")
}
