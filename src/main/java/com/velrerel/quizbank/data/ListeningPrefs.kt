/*
 * Keeps in-memory copies of favourite IDs, soft-deleted IDs and per-question custom answers and
 * translations, loaded once from the "listening" SharedPreferences file by init. Each mutator
 * changes its collection first, then rewrites that whole collection under its key with apply. init
 * must run first: until then sp is null, so writes are silently dropped and reads see empty
 * collections. init also merges the bank's preset deleted IDs whenever their signature changes,
 * and restores the last speak position.
 */
package com.velrerel.quizbank.data

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject

/**
 * 听说训练本地状态。
 * 存 SharedPreferences（"listening" 文件）：收藏 / 软删除 / 自定义答案。
 * 首次运行或预置删除列表变动时，把题库里的预置删除 ID 并入已删除集合。
 */
object ListeningPrefs {

    private const val KEY_FAVS = "lsn_favs"
    private const val KEY_DELETED = "lsn_deleted"
    private const val KEY_CUSTOM = "lsn_custom"
    private const val KEY_CUSTOM_TRANS = "lsn_custom_trans"
    private const val KEY_LAST_TYPE = "lsn_last_speak_type"
    private const val KEY_LAST_IDX = "lsn_last_speak_idx"
    /**
     * Holds the sorted, comma-joined preset deleted IDs (["b","a"] is stored as "a,b"), so the
     * merge reruns only when that list changes.
     */
    private const val KEY_PRESET_SIG = "preset_sig"

    private var sp: SharedPreferences? = null
    private var initialized = false

    private val favSet = HashSet<String>()
    private val deletedSet = HashSet<String>()
    private val customMap = HashMap<String, String>()
    private val customTransMap = HashMap<String, String>()

    fun init(ctx: Context) {
        if (initialized) return
        // Set before any loading, so a repeat call returns at once, even if this one failed to
        // read something.
        initialized = true
        sp = ctx.getSharedPreferences("listening", Context.MODE_PRIVATE)
        // 读已有状态
        favSet.clear()
        sp?.getStringSet(KEY_FAVS, emptySet())?.let { favSet.addAll(it) }
        deletedSet.clear()
        sp?.getStringSet(KEY_DELETED, emptySet())?.let { deletedSet.addAll(it) }
        customMap.clear()
        // Malformed stored JSON is swallowed, leaving the map empty or holding only the keys read
        // before the error.
        try {
            val raw = sp?.getString(KEY_CUSTOM, null)
            if (!raw.isNullOrBlank()) {
                val o = JSONObject(raw)
                val it = o.keys()
                while (it.hasNext()) {
                    val k = it.next()
                    customMap[k] = o.optString(k)
                }
            }
        } catch (e: Throwable) {}

        customTransMap.clear()
        try {
            val raw = sp?.getString(KEY_CUSTOM_TRANS, null)
            if (!raw.isNullOrBlank()) {
                val o = JSONObject(raw)
                val it = o.keys()
                while (it.hasNext()) {
                    val k = it.next()
                    customTransMap[k] = o.optString(k)
                }
            }
        } catch (e: Throwable) {}
        // 首次运行 / preset 签名变化时，同步预置删除
        try {
            val bank = ListeningRepo.load(ctx)
            val sorted = bank.presetDeletedIds.sorted()
            val sig = sorted.joinToString(",")
            // On first run the stored value is null, so the merge always happens once. When the
            // list later changes, every preset ID is added again, including any the user had
            // restored.
            if (sp?.getString(KEY_PRESET_SIG, null) != sig) {
                deletedSet.addAll(sorted)
                persistDeleted()
                sp?.edit()?.putString(KEY_PRESET_SIG, sig)?.apply()
            }
        } catch (e: Throwable) {}
        // 读最后朗读位置
        lastSpeakType = sp?.getString(KEY_LAST_TYPE, "") ?: ""
        lastSpeakIdx = sp?.getInt(KEY_LAST_IDX, 0) ?: 0
    }

    // 是否已收藏
    fun isFav(id: String): Boolean = favSet.contains(id)

    // 切换收藏，返回切换后状态
    fun toggleFav(id: String): Boolean {
        // Flips membership, so calling twice returns the set to its original state; the result is
        // read back after the change.
        if (favSet.contains(id)) favSet.remove(id) else favSet.add(id)
        persistFavs()
        return favSet.contains(id)
    }

    // 是否已删除
    fun isDeleted(id: String): Boolean = deletedSet.contains(id)

    // 软删除
    fun markDeleted(id: String) {
        deletedSet.add(id)
        persistDeleted()
    }

    // 恢复（撤销删除）
    fun restore(id: String) {
        deletedSet.remove(id)
        persistDeleted()
    }

    // 过滤掉已删除题
    fun filterDeleted(questions: List<ListeningQuestion>): List<ListeningQuestion> =
        questions.filter { !deletedSet.contains(it.id) }

    // 持久化最后朗读位置
    private var lastSpeakType: String = ""
    private var lastSpeakIdx: Int = 0

    fun getLastSpeakType(): String = lastSpeakType
    fun getLastSpeakIdx(): Int = lastSpeakIdx

    fun saveLastSpeak(type: String, idx: Int) {
        // A blank type skips the save entirely, keeping the previous position both in memory and
        // on disk.
        if (type.isBlank()) return
        lastSpeakType = type
        // Negative indexes are clamped, so -3 is stored as 0.
        lastSpeakIdx = if (idx < 0) 0 else idx
        sp?.edit()?.putString(KEY_LAST_TYPE, lastSpeakType)?.putInt(KEY_LAST_IDX, lastSpeakIdx)?.apply()
    }

    // 读自定义答案
    fun getCustomAnswer(id: String): String? = customMap[id]

    // 写自定义答案（空白视为删除）
    fun setCustomAnswer(id: String, text: String) {
        // Blank text removes the entry, so persistCustom writes the map without that key.
        if (text.isBlank()) customMap.remove(id) else customMap[id] = text
        persistCustom()
    }

    fun getCustomTranslation(id: String): String? = customTransMap[id]

    fun setCustomTranslation(id: String, text: String) {
        if (text.isBlank()) customTransMap.remove(id) else customTransMap[id] = text
        persistCustomTranslation()
    }

    // 给渲染层拿当前集合
    fun getFavs(): Set<String> = favSet
    /**
     * Returns the backing collection itself rather than a copy, so it reflects later changes.
     */
    fun getDeleted(): Set<String> = deletedSet
    fun getCustomAnswers(): Map<String, String> = customMap
    fun getCustomTranslations(): Map<String, String> = customTransMap

    private fun persistFavs() {
        // Passes a fresh copy, because the backing set keeps changing after apply.
        sp?.edit()?.putStringSet(KEY_FAVS, HashSet(favSet))?.apply()
    }

    private fun persistDeleted() {
        sp?.edit()?.putStringSet(KEY_DELETED, HashSet(deletedSet))?.apply()
    }

    private fun persistCustom() {
        val o = JSONObject()
        // The whole map is rewritten as one JSON object on every change.
        for ((k, v) in customMap) o.put(k, v)
        sp?.edit()?.putString(KEY_CUSTOM, o.toString())?.apply()
    }

    private fun persistCustomTranslation() {
        val o = JSONObject()
        for ((k, v) in customTransMap) o.put(k, v)
        sp?.edit()?.putString(KEY_CUSTOM_TRANS, o.toString())?.apply()
    }
}
