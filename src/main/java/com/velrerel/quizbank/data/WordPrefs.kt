/*
 * Keeps the word-study state in memory and mirrors it to the private "word_prefs"
 * SharedPreferences file: four mark sets, a known set, per-book study positions, book names,
 * sign-in data, exam counts and settings. init must run first, because it loads every value into
 * the fields below; until then sp is null and each write is skipped through the safe calls. Each
 * mutator changes the in-memory value first, then queues an asynchronous apply, so reads never go
 * back to the file after init.
 */
package com.velrerel.quizbank.data

import android.content.Context
import android.content.SharedPreferences
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap
import java.util.HashSet
import java.util.Locale
import org.json.JSONObject

object WordPrefs {

    /**
     * Stays null until init runs, so earlier calls change memory only and nothing is saved.
     */
    private var sp: SharedPreferences? = null
    /**
     * Makes init run only once; later calls keep the in-memory state rather than reloading it from
     * the file.
     */
    private var initialized = false

    // 非空白本"标记单词"：0=标记单词本 (KEY_FAVS)，1=单词本1 (KEY_FAVS2)，
    //   2=单词本2 (KEY_FAVS3)，3=单词本3 (KEY_FAVS4)
    // favs (= favsSet) 是通用标记集（0 类）
    private val favsSet  = HashSet<String>()   // 0类标记
    private val favs2Set = HashSet<String>()   // 1类标记
    private val favs3Set = HashSet<String>()   // 2类标记
    private val favs4Set = HashSet<String>()   // 3类标记
    /**
     * These getters return the live sets themselves, not copies, so callers see later toggles.
     */
    val favs:  Set<String> get() = favsSet   // 0类标记
    val favs2: Set<String> get() = favs2Set
    val favs3: Set<String> get() = favs3Set
    val favs4: Set<String> get() = favs4Set
    val known: Set<String> get() = knownSet
    private val knownSet = HashSet<String>()
    private const val KEY_FAVS  = "word_favs"
    private const val KEY_FAVS2 = "word_favs2"
    private const val KEY_FAVS3 = "word_favs3"
    private const val KEY_FAVS4 = "word_favs4"
    private const val KEY_KNOWN  = "word_known"
    var listenSelect: Boolean = true
        private set
    private const val KEY_LISTEN_SELECT = "word_listen_select"
    private const val KEY_STUDY_IDX_PREFIX = "study_idx_"

    // 自命名单词本：总是 4 个槽位（含标记单词本 slot0），key 与 KEY_FAVS* 对齐
    private const val KEY_SELF_NAME0 = "selfName0"
    private const val KEY_SELF_NAME1 = "selfName1"
    private const val KEY_SELF_NAME2 = "selfName2"
    private const val KEY_SELF_NAME3 = "selfName3"
    /**
     * Slot index matches the favs index; init overwrites these defaults with any stored names.
     */
    private val selfNames = arrayOf(
        "标记单词本",
        "单词本1",
        "单词本2",
        "单词本3"
    )

    var signDate:  String  = "";       private set
    var signCount: Int     = 0;        private set
    private const val KEY_SIGN_DATE  = "word_sign_date"
    private const val KEY_SIGN_COUNT = "word_sign_count"

    /** 练习专用：用户设定的"标记 N 次"阈值（1..3） */
    var examThreshold: Int = 2; private set
    private const val KEY_EXAM_THRESHOLD = "exam_threshold"
    /** 最后选中的书 ID */
    var lastBookId: String = "nautical2000"; private set
    private const val KEY_LAST_BOOK = "word_last_book"

    /** 练习专用：每个词累计标记次数（以 JSON 持久化） */
    private val examFamMap: MutableMap<String, Int> = HashMap()
    private const val KEY_EXAM_FAM = "exam_fam"  // JSON format: { "word": count, ... }

    fun init(ctx: Context) {
        if (initialized) return
        initialized = true
        sp = ctx.getSharedPreferences("word_prefs", Context.MODE_PRIVATE)
        favsSet.clear(); favsSet.addAll(sp?.getStringSet(KEY_FAVS, emptySet()) ?: emptySet())
        // 老版迁移：把旧 word_marked 合并到 0 类标记
        val old = sp?.getStringSet("word_marked", emptySet()) ?: emptySet()
        // Words under the legacy "word_marked" key are merged into set 0. The key is removed in
        // the same edit, so the merge happens only once.
        if (old.isNotEmpty()) {
            favsSet.addAll(old)
            sp?.edit()?.putStringSet(KEY_FAVS, HashSet(favsSet))?.remove("word_marked")?.apply()
        }
        favs2Set.clear(); favs2Set.addAll(sp?.getStringSet(KEY_FAVS2, emptySet()) ?: emptySet())
        favs3Set.clear(); favs3Set.addAll(sp?.getStringSet(KEY_FAVS3, emptySet()) ?: emptySet())
        favs4Set.clear(); favs4Set.addAll(sp?.getStringSet(KEY_FAVS4, emptySet()) ?: emptySet())
        knownSet.clear(); knownSet.addAll(sp?.getStringSet(KEY_KNOWN, emptySet()) ?: emptySet())
        listenSelect = sp?.getBoolean(KEY_LISTEN_SELECT, true) ?: true
        signDate  = sp?.getString(KEY_SIGN_DATE, "") ?: ""
        signCount = sp?.getInt(KEY_SIGN_COUNT, 0) ?: 0
        selfNames[0] = sp?.getString(KEY_SELF_NAME0, "标记单词本") ?: "标记单词本"
        selfNames[1] = sp?.getString(KEY_SELF_NAME1, "单词本1") ?: "单词本1"
        selfNames[2] = sp?.getString(KEY_SELF_NAME2, "单词本2") ?: "单词本2"
        selfNames[3] = sp?.getString(KEY_SELF_NAME3, "单词本3") ?: "单词本3"
        examThreshold = sp?.getInt(KEY_EXAM_THRESHOLD, 2) ?: 2
        lastBookId = sp?.getString(KEY_LAST_BOOK, "nautical2000") ?: "nautical2000"
        // A blank or malformed stored string yields an empty map.
        examFamMap.clear(); examFamMap.putAll(parseExamFam(sp?.getString(KEY_EXAM_FAM, "") ?: ""))
    }

    /** 是否是非空白本（4 个 selfN 之一）；index 0=标记单词本 1..3=自定义 */
    fun selfBookIndex(book: String): Int? = when (book) {
        "self0" -> 0; "self1" -> 1; "self2" -> 2; "self3" -> 3; else -> null
    }

    /** [非空白本] 按 book index 取对应标记集；0=favs, 1=favs2, 2=favs3, 3=favs4 */
    fun favsOf(index: Int): MutableSet<String> = when (index) {
        // Any index other than 1..3, negatives included, falls back to favsSet. The returned set
        // is live and mutable, so adding to it directly is not saved.
        1    -> favs2Set
        2    -> favs3Set
        3    -> favs4Set
        else -> favsSet
    }
    fun isFavIn(index: Int, word: String): Boolean = word in favsOf(index)
    // ── 收藏单词 ──────────────────────────────────────────────────
    /** 通用标记（=0 类标记） */
    fun isFav(word: String): Boolean = word in favsSet
    fun toggleFav(word: String): Boolean = toggleFavIn(0, word)
    /** 各类标记 toggle；index=0..3 切对应集合；返回切换后是否已标记 */
    fun toggleFavIn(index: Int, word: String): Boolean {
        val s = favsOf(index)
        // Uses the same fallback as favsOf, so the set and its key always stay paired.
        val key = when (index) {
            1    -> KEY_FAVS2
            2    -> KEY_FAVS3
            3    -> KEY_FAVS4
            else -> KEY_FAVS
        }
        // For example, an absent word is added and true is returned; toggling it again removes it
        // and returns false.
        val nowFav = if (word in s) { s.remove(word); false } else { s.add(word); true }
        // A fresh HashSet snapshot is stored rather than the live set, which keeps changing.
        sp?.edit()?.putStringSet(key, HashSet(s))?.apply()
        return nowFav
    }

    // ── 标记单词本（index=0）的别名 ────────────────────────
    fun toggleMarked(word: String): Boolean = toggleFav(word)
    fun isMarked(word: String):     Boolean = isFav(word)
    /** 返回全部 0 类标记单词集合 */
    fun markedSet(): Set<String>            = favsSet.toSet()

    // ── 自命名单词本 ──────────────────────────────────────────────
    /**
     * 自命名单词本名称。
     * index 0-3 直接对应槽位；0=标记单词本，1-3=单词本1/2/3（可编辑）
     */
    fun selfNameOf(index: Int): String =
        selfNames.getOrNull(index) ?: if (index == 0) "标记单词本" else "单词本$index"

    /** 修改任意单词本名称（含标记单词本） */
    fun setSelfName(index: Int, name: String) {
        // Indices outside 0..3 are ignored, so only the four stored slots can be renamed.
        if (index !in 0..3) return
        selfNames[index] = name
        // The guard above means the else branch is reached only for index 3.
        val key = when (index) { 0 -> KEY_SELF_NAME0; 1 -> KEY_SELF_NAME1; 2 -> KEY_SELF_NAME2; else -> KEY_SELF_NAME3 }
        sp?.edit()?.putString(key, name)?.apply()
    }

    // ── 已掌握标记 ────────────────────────────────────────────────
    fun isKnown(word: String):  Boolean = word in knownSet
    fun markKnown(word: String) {
        knownSet.add(word)
        sp?.edit()?.putStringSet(KEY_KNOWN, HashSet(knownSet))?.apply()
    }
    // ── 按书记忆的学习索引 ──
    fun studyIndex(bookId: String): Int = sp?.getInt(KEY_STUDY_IDX_PREFIX + bookId, 0) ?: 0
    fun setStudyIndex(bookId: String, index: Int) {
        // Negative positions are ignored. There is no upper bound, so the caller must keep the
        // index within the book.
        if (index < 0) return
        sp?.edit()?.putInt(KEY_STUDY_IDX_PREFIX + bookId, index)?.apply()
    }

    // ── 听力选项单词模式开关 ──────────────────────────────────────
    fun setListenSelect(v: Boolean) {
        listenSelect = v
        sp?.edit()?.putBoolean(KEY_LISTEN_SELECT, v)?.apply()
    }

    // ── 练习专用：累计多次才完全掌握 ────────────────────────────────
    /** 该词累计标记次数（0..N） */
    fun examFam(word: String): Int = examFamMap[word] ?: 0
    /** 累加 1，返回新值；不自动写 known（让调用方决定是否升级） */
    fun examFamAdd(word: String): Int {
        // For example, a word with a count of 2 becomes 3; every increment rewrites the whole map.
        val existing = examFamMap[word] ?: 0
        val newCount = existing + 1
        examFamMap[word] = newCount
        persistExamFam()
        return newCount
    }
    /** 重置计数 */
    fun examFamReset(word: String) {
        // The map is written only when an entry was actually removed, so resetting an unseen word
        // causes no write.
        if (examFamMap.remove(word) != null) persistExamFam()
    }
    fun setExamThreshold(v: Int) {
        // Clamped to 1..3: 0 becomes 1 and 5 becomes 3. The value stored is the clamped one, so
        // init reads back a valid value.
        examThreshold = v.coerceIn(1, 3)
        sp?.edit()?.putInt(KEY_EXAM_THRESHOLD, examThreshold)?.apply()
    }
    fun setLastBookId(v: String) {
        // Blank ids are ignored, so lastBookId keeps its previous value.
        if (v.isBlank()) return
        lastBookId = v
        sp?.edit()?.putString(KEY_LAST_BOOK, v)?.apply()
    }

    private fun persistExamFam() {
        // Serializes the full map as one JSON object of word-to-count pairs under KEY_EXAM_FAM.
        val obj = JSONObject()
        for ((k, v) in examFamMap) obj.put(k, v)
        sp?.edit()?.putString(KEY_EXAM_FAM, obj.toString())?.apply()
    }
    private fun parseExamFam(raw: String): Map<String, Int> {
        if (raw.isBlank()) return emptyMap()
        return try {
            val obj = JSONObject(raw)
            val out = HashMap<String, Int>()
            val it = obj.keys()
            // Non-numeric values load as 0, so one bad entry does not discard the others.
            while (it.hasNext()) { val k = it.next(); out[k] = obj.optInt(k, 0) }
            out
        } catch (_: Throwable) { emptyMap() }
    }

    // ── 签到 ──────────────────────────────────────────────────────
    fun isSignedToday(): Boolean = signDate == todayStr()
    /**
     * Allows at most one sign-in per calendar day: a second call on the same day returns false and
     * leaves signCount unchanged. The count is a running total, not a streak.
     */
    fun signIn(): Boolean {
        if (isSignedToday()) return false
        signDate = todayStr()
        signCount++
        sp?.edit()?.putString(KEY_SIGN_DATE, signDate)?.putInt(KEY_SIGN_COUNT, signCount)?.apply()
        return true
    }
    /**
     * Formats the current date in the default time zone as yyyy-MM-dd; isSignedToday compares
     * signDate with this exact string.
     */
    private fun todayStr(): String =
        SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(Date())
}
