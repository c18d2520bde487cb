/*
 * Loads the app's question data and serves it from memory: `init` reads the bank index plus the
 * audio, dictionary, verse and formula tables once, and catalogs and question lists are parsed on
 * first request and cached per bankId. `questions` feeds `index`, and `index` feeds `singlesOf`,
 * the pickers and the draw methods. `catalog` supplies the knowledge and chapter pools and the
 * papers used for proportional drawing and naming. The public cache and draw methods hold the
 * object's lock, and `invalidateCache` empties everything so the next `init` reloads from the
 * resource store.
 */
package com.velrerel.quizbank.data

import android.content.Context
import com.velrerel.quizbank.api.ResourceStore
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * 数据仓库：启动读轻量 banks 索引；题库 / 目录首次访问时懒加载并缓存。
 */
object Repo {

    /**
     * Volatile so the unlocked first check in `init` sees a `true` written inside the lock by
     * another thread.
     */
    @Volatile private var inited = false

    /**
     * Filled by `init` in file order; `byCourse`, `bank`, `themePaperCount` and `search` read it,
     * so they see an empty list before `init` and after `invalidateCache`.
     */
    var banks: List<BankInfo> = emptyList()
        private set
    /** 题库题目总数（banks 索引汇总，避免打开任何大题库）。 */
    var questionTotal: Int = 0
        private set

    /**
     * Per-bankId caches; entries are never evicted one by one, only cleared together by
     * `invalidateCache`.
     */
    private val catalogCache = HashMap<String, Catalog>()
    private val questionCache = HashMap<String, List<Question>>()
    /**
     * Derived from `questionCache`; if two questions share an id, `associateBy` keeps the last
     * one.
     */
    private val indexCache = HashMap<String, Map<String, Question>>()
    private var questionAudioMap: Map<String, String> = emptyMap()
    private var subAudioMap: Map<String, Map<String, String>> = emptyMap()   // qid -> {itemId: md5}

    /** 启动初始化：轻量索引 + 听力音频索引 + 内置词典 + 深度练习经典文 + 公式 */
    fun init(ctx: Context) {
        if (inited) return
        synchronized(this) {
            if (inited) return
            // A missing or malformed banks file throws out of `init` uncaught, leaving `inited`
            // false so a later call retries.
            val banksJson = JSONObject(readText(ctx, "banks.jsonz"))
            val arr = banksJson.optJSONArray("banks") ?: JSONArray()
            banks = (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                BankInfo(
                    bankId = o.str("bankId"),
                    courseName = o.str("courseName"),
                    bankName = o.str("bankName"),
                    questionCount = o.optInt("questionCount"),
                    subQuestionCount = o.optInt("subQuestionCount"),
                )
            }
            // Summed from each entry's declared `questionCount`, so it matches the question files
            // only as far as the index does.
            questionTotal = banks.sumOf { it.questionCount }
            // These loaders catch their own exceptions, so one bad optional file leaves its table
            // as it was and does not stop `init`.
            loadAudioMap(ctx)
            loadDict(ctx)
            loadDepthVerses(ctx)
            loadFormulas(ctx)
            // Set last, so a concurrent caller keeps blocking on the lock until every table is
            // assigned.
            inited = true
        }
    }

    /**
     * After this, the optional tables stay empty until `init` runs again, because their loaders
     * keep the previous (now empty) value on failure.
     */
    @Synchronized
    fun invalidateCache() {
        catalogCache.clear()
        questionCache.clear()
        indexCache.clear()
        questionAudioMap = emptyMap()
        subAudioMap = emptyMap()
        dictMap = emptyMap()
        depthVerses = emptyMap()
        formulas = emptyList()
        banks = emptyList()
        questionTotal = 0
        inited = false
    }

    /**
     * Groups keep bank order within a course; courses are sorted by name with String's natural
     * ordering.
     */
    fun byCourse(): List<Pair<String, List<BankInfo>>> =
        banks.groupBy { it.courseName }.toList().sortedBy { it.first }

    fun bank(bankId: String) = banks.firstOrNull { it.bankId == bankId }

    // ---------- 懒加载、缓存 ----------

    @Synchronized
    fun catalog(ctx: Context, bankId: String): Catalog? {
        // On a miss the parsed catalog is stored; on a hit `also` stores the same object again.
        return catalogCache[bankId] ?: run {
            val o = JSONObject(readText(ctx, "catalog/$bankId.jsonz"))
            parseCatalog(bankId, o)
        }.also { catalogCache[bankId] = it }
    }

    @Synchronized
    fun questions(ctx: Context, bankId: String): List<Question> {
        return questionCache[bankId] ?: run {
            // A missing "questions" array yields an empty list, which is cached like any other
            // result.
            val o = JSONObject(readText(ctx, "$bankId.jsonz"))
            parseQuestions(o.optJSONArray("questions") ?: JSONArray())
        }.also { questionCache[bankId] = it }
    }

    @Synchronized
    fun index(ctx: Context, bankId: String): Map<String, Question> {
        // Calls `questions` while already holding this object's monitor; that is legal because JVM
        // monitors are reentrant.
        return indexCache[bankId] ?: questions(ctx, bankId).associateBy { it.id }.also { indexCache[bankId] = it }
    }

    /** 大题 questionId -> 音频 md5；无音频返回 null */
    fun questionAudio(questionId: String): String? = questionAudioMap[questionId]

    /** 综合题 questionId -> 子题 {itemId: md5}；无则 null */
    fun subAudioOf(questionId: String): Map<String, String>? = subAudioMap[questionId]

    // ---------- 词典（随包离线） ----------
    private var dictMap: Map<String, DictEntry> = emptyMap()

    /**
     * The word is lowercased before lookup, so it only matches entries whose file keys are
     * lowercase.
     */
    fun dict(word: String): DictEntry? = dictMap[word.lowercase()]

    private fun loadDict(ctx: Context) {
        try {
            val o = JSONObject(readText(ctx, "dict.jsonz"))
            val m = HashMap<String, DictEntry>(o.length())
            for (k in o.keys()) {
                // Values that are not JSON objects are skipped rather than failing the whole load.
                val arr = o.optJSONObject(k) ?: continue
                m[k] = DictEntry(arr.optString("t", ""), arr.optString("am", ""), arr.optString("en", ""),
                    arr.optString("ama", ""), arr.optString("ena", ""))
            }
            // Assigned only after the whole file parsed, so a failure midway leaves the old map
            // untouched.
            dictMap = m
        } catch (e: Exception) {
            // 加载失败时保留原词典
        }
    }

    // ---------- 深度练习经典文（主题：{ {verse,note,src}, ... }） ----------
    private var depthVerses: Map<String, List<DepthVerse>> = emptyMap()

    /** 取某主题第 index 条（index 越界按模取） */
    fun depthVerse(group: String, index: Int): DepthVerse? {
        val list = depthVerses[group] ?: return null
        if (list.isEmpty()) return null
        // Wraps both ways: with 4 verses, index 9 gives 1 and index -1 gives ((-1 % 4) + 4) % 4 =
        // 3.
        val i = ((index % list.size) + list.size) % list.size
        return list[i]
    }

    private fun loadDepthVerses(ctx: Context) {
        try {
            val o = JSONObject(readText(ctx, "depth_verses.jsonz"))
            val m = HashMap<String, List<DepthVerse>>(o.length())
            for (k in o.keys()) {
                // Keys whose value is not an array are skipped.
                val arr = o.optJSONArray(k) ?: continue
                m[k] = (0 until arr.length()).map { i ->
                    val v = arr.getJSONObject(i)
                    DepthVerse(v.optString("verse", ""), v.optString("note", ""), v.optString("src", ""))
                }
            }
            depthVerses = m
        } catch (e: Exception) {
            // 加载失败时保留原数据
        }
    }

    // ---------- 公式速查（带 cat 分类） ----------
    private var formulas: List<Formula> = emptyList()

    private fun loadFormulas(ctx: Context) {
        try {
            val o = JSONObject(readText(ctx, "formulas.jsonz"))
            val arr = o.optJSONArray("formulas") ?: JSONArray()
            formulas = (0 until arr.length()).map { i ->
                val v = arr.getJSONObject(i)
                Formula(
                    v.optString("cat", ""),
                    v.optString("name", ""),
                    v.optString("formula", ""),
                    v.optString("unit", ""),
                    v.optString("note", ""),
                )
            }
        } catch (e: Exception) {
            // 加载失败时保留原数据
        }
    }

    /**
     * Returns an empty list until `init` has loaded formulas or after `invalidateCache`.
     */
    fun formulas(): List<Formula> = formulas

    /** 分类顺序：按 formulas 列表中首次出现的顺序去重 */
    fun formulaCategories(): List<String> = formulas.map { it.category }.distinct()

    /** 深度练习抽题：约 30% 来自错题，其余按知识点比例抽，不足时随机补齐 */
    fun drawDepth(ctx: Context, bankId: String, count: Int = 15): List<Question> {
        val idx = index(ctx, bankId)
        // The pool holds every single-answer question in the bank; with none, no draw is possible.
        val singlesPool = singlesOf(ctx, bankId, questions(ctx, bankId).map { it.id })
        if (singlesPool.isEmpty()) return emptyList()

        val picked = linkedSetOf<String>()
        // 错题 ~30%
        val wrongSingles = singlesOf(ctx, bankId, Progress.wrongIds(bankId))
        // Truncates toward zero: count 15 gives 4 wrong-answer slots, and counts 1–3 give 0.
        val wrongTarget = (count * 0.3).toInt().coerceAtLeast(0)
        wrongSingles.shuffled().take(wrongTarget).forEach { picked.add(it) }
        // 剩余按知识点比例
        val rest = count - picked.size
        // The knowledge picks may repeat ids already taken from wrong answers; the linked set
        // drops those, which is why the random fill follows.
        if (rest > 0) picked.addAll(pickByKnowledge(ctx, bankId, singlesPool, rest))
        if (picked.size < count) {
            for (id in singlesPool.shuffled()) {
                // `add` is false for ids already present, so the loop only counts new ids and
                // stops when it reaches `count`.
                if (picked.add(id) && picked.size >= count) break
            }
        }
        // Order is wrong answers first, then knowledge picks, then random fill; ids missing from
        // the index are dropped.
        return picked.take(count).mapNotNull { idx[it] }
    }

    /** 按知识点题数占比从 singlesPool 抽 n 道 */
    fun pickByKnowledge(ctx: Context, bankId: String, singlesPool: List<String>, n: Int): List<String> {
        // Needs a catalog; without knowledge groups overlapping the pool it falls back to a plain
        // random sample of n.
        if (n <= 0 || singlesPool.isEmpty()) return emptyList()
        val cat = catalog(ctx, bankId)
        val kq = cat?.knowledgeQuestions ?: emptyMap()
        val poolSet = singlesPool.toHashSet()
        // Each knowledge node keeps only the ids that are in the pool; nodes left empty are
        // dropped.
        val groups = kq.mapNotNull { (navId, qids) ->
            val single = qids.filter { it in poolSet }
            if (single.isEmpty()) null else navId to single
        }
        if (groups.isEmpty()) return singlesPool.shuffled().take(n)
        val total = groups.sumOf { it.second.size }
        if (total <= 0) return emptyList()
        // 按比例分配名额
        val quota = HashMap<String, Int>()
        var allocated = 0
        val fracs = groups.map { (id, list) ->
            val frac = list.size.toDouble() / total * n
            val floor = frac.toInt()
            quota[id] = floor
            allocated += floor
            id to (frac - floor)
        }
        // 余数由小数部分高的组补齐
        for ((id, _) in fracs.sortedByDescending { it.second }) {
            if (allocated >= n) break
            quota[id] = (quota[id] ?: 0) + 1
            allocated += 1
        }
        // 每组随机抽 quota 道
        val byId = groups.toMap()
        val picked = linkedSetOf<String>()
        for ((id, want) in quota) {
            val pool = byId[id] ?: continue
            // A question listed under several nodes can be drawn twice; the set keeps one copy, so
            // the result can be shorter than n.
            pool.shuffled().take(want).forEach { picked.add(it) }
        }
        return picked.toList()
    }

    /** 过滤出 type 为 "1" 且有答案的题 id */
    private fun singlesOf(ctx: Context, bankId: String, ids: Collection<String>): List<String> {
        val idx = index(ctx, bankId)
        // Keeps the order of `ids` and silently drops ids not present in the bank.
        return ids.mapNotNull { idx[it] }
            .filter { it.type == "1" && it.answerKey.isNotBlank() }
            .map { it.id }
    }

    // ---------- 模拟考试 ----------

    /** 模拟考试题型构成：单题数、综合题数、每道综合题的子题数 */
    private data class MockFormat(val singles: Int, val compounds: Int, val subCount: Int)

    /**
     * For each course, the number of single questions and how many compound questions of a fixed
     * sub-question count make up a mock exam; the `else` branch covers unnamed courses.
     */
    private fun mockFormat(courseName: String): MockFormat {
        return when (courseName) {
            "船舶操纵与避碰", "船舶结构与货运", "船舶管理" -> MockFormat(160, 0, 0)
            "航海学" -> MockFormat(150, 1, 10)   // 1 道 10 小题的综合
            "航海英语" -> MockFormat(76, 4, 4)   // 4 道 4 小题的综合
            else -> MockFormat(151, 0, 0)        // 默认 151 道单题
        }
    }

    /** 目录中 navType 为 "1" 的章节节点 navId 集合 */
    private fun chapterIds(cat: Catalog): Set<String> {
        val out = LinkedHashSet<String>()
        // Depth-first, pre-order walk, so chapter nodes nested at any depth are collected in tree
        // order.
        fun walk(nodes: List<NavNode>) {
            for (n in nodes) {
                if (n.navType == "1") out.add(n.navId)
                walk(n.children)
            }
        }
        walk(cat.chapters)
        return out
    }

    /** 按 pools 比例从 singlesSet 抽 n 道（各池交集 singlesSet 后比例分配） */
    private fun pickProportional(pools: Map<String, List<String>>,
                                 singlesSet: Set<String>,
                                 n: Int): List<String> {
        // Same largest-remainder scheme as `pickByKnowledge`, but each pool is deduplicated first
        // and no random fallback exists when no pool overlaps.
        if (n <= 0 || singlesSet.isEmpty()) return emptyList()
        val groups = pools.mapNotNull { (id, qids) ->
            val intersect = qids.filter { it in singlesSet }.distinct()
            if (intersect.isEmpty()) null else id to intersect
        }
        if (groups.isEmpty()) return emptyList()
        val sum = groups.sumOf { it.second.size }
        if (sum <= 0) return emptyList()
        // 比例分配
        val quota = HashMap<String, Int>()
        var allocated = 0
        val fracs = groups.map { (id, list) ->
            val frac = list.size.toDouble() / sum * n
            val floor = frac.toInt()
            quota[id] = floor
            allocated += floor
            id to (frac - floor)
        }
        for ((id, _) in fracs.sortedByDescending { it.second }) {
            if (allocated >= n) break
            quota[id] = (quota[id] ?: 0) + 1
            allocated += 1
        }
        val byId = groups.toMap()
        // Ids shared between pools collapse in this set, so the result can be shorter than n.
        val picked = linkedSetOf<String>()
        for ((id, want) in quota) {
            val pool = byId[id] ?: continue
            pool.shuffled().take(want).forEach { picked.add(it) }
        }
        return picked.toList()
    }

    /** 抽一套模拟：单题按章节比例 + 综合题按 compounds 抽 */
    fun drawMock(ctx: Context, bankId: String): List<Question> {
        // No catalog means no mock at all, even when questions exist.
        val cat = catalog(ctx, bankId) ?: return emptyList()
        val idx = index(ctx, bankId)
        val qs = questions(ctx, bankId)
        val fmt = mockFormat(cat.courseName)
        // Single-answer questions are type "1" with a non-blank answer key, the same test
        // `singlesOf` applies.
        val singlesAll = qs.filter { it.type == "1" && it.answerKey.isNotBlank() }.map { it.id }
        val picked = linkedSetOf<String>()

        // 单题：按章节比例抽，无章节池时按知识点，不足再随机补
        if (fmt.singles > 0 && singlesAll.isNotEmpty()) {
            val chapterWanted = chapterIds(cat)
            // 仅保留章节节点 id（catalog 的 chapterQuestions map 的 key）
            val filteredPools = cat.chapterQuestions.filterKeys { it in chapterWanted }
            val fromChapter = if (filteredPools.isNotEmpty()) {
                pickProportional(filteredPools, singlesAll.toHashSet(), fmt.singles)
            } else {
                // 兜底走知识点
                pickByKnowledge(ctx, bankId, singlesAll, fmt.singles)
            }
            picked.addAll(fromChapter)
            // 不够则随机补
            if (picked.size < fmt.singles) {
                for (id in singlesAll.shuffled()) {
                    // Tops up to `fmt.singles` with unused random singles; if the bank holds
                    // fewer, the exam simply has all of them.
                    if (picked.add(id) && picked.size >= fmt.singles) break
                }
            }
        }

        // 综合题：子题数匹配目标，直接随机抽 compounds 道
        val compoundIds: List<String> = if (fmt.compounds > 0) {
            // Only type "3" questions with exactly `subCount` sub-questions qualify; for a 10-sub
            // format, a 9-sub question is never chosen, and if too few match the exam gets fewer
            // compounds.
            val pool = qs.filter { it.type == "3" && it.subs.size == fmt.subCount }
            pool.shuffled().take(fmt.compounds).map { it.id }
        } else emptyList()

        // Singles come first in draw order, then the compounds.
        return (picked.toList() + compoundIds)
            .mapNotNull { idx[it] }
    }

    /** paperId -> 显示名（按在 papers 中的位置显示"第 N 套"，找不到时用默认名） */
    fun paperDisplayName(cat: Catalog, paperId: String): String {
        val pos = cat.papers.indexOfFirst { it.paperId == paperId }
        // Position is 0-based in `papers`, so the first paper shows as set 1; an unknown id gets
        // the fixed fallback name.
        return if (pos < 0) "真题密卷" else "海事局适任考试冲刺密卷（第 ${pos + 1} 套）"
    }

    /** 主题练习题数：取该课程主题库第一套试卷的题数，取不到时为 151 */
    fun themePaperCount(ctx: Context, courseName: String): Int {
        // Picks the first bank of the course whose name contains the theme marker, following
        // `banks` order.
        val theme = banks.firstOrNull { it.courseName == courseName && it.bankName.contains("主题库") }
        val papers = theme?.let { catalog(ctx, it.bankId)?.papers }
        val declared = papers?.firstOrNull()?.questionIds?.size ?: 0
        // A missing theme bank, catalog, paper or an empty id list all lead to 151.
        return if (declared > 0) declared else 151
    }

    // ---------- 章节/知识点 ----------
    /** 同知识点下其他题（最多 limit 道，返回 Question 列表） */
    fun similarQuestions(ctx: Context, bankId: String, questionId: String, limit: Int = 3): List<Question> {
        val cat = catalog(ctx, bankId) ?: return emptyList()
        val idx = index(ctx, bankId)
        // 找到该 question 所属的 knowledge 节点
        val nodeId = cat.knowledgeQuestions.entries.firstOrNull { questionId in it.value }?.key
        // Only single-answer questions from that node, excluding the question itself, are
        // candidates.
        val sameNodePool = nodeId?.let { cat.knowledgeQuestions[it].orEmpty() }
            ?.let { singlesOf(ctx, bankId, it) }
            ?.filter { it != questionId }
            .orEmpty()
        val picked = linkedSetOf<String>()
        sameNodePool.shuffled().take(limit).forEach { picked.add(it) }
        // 不够则全库兜底
        if (picked.size < limit) {
            // Fallback candidates come from the whole bank, skipping the question and anything
            // already picked, so no duplicates arise.
            val all = singlesOf(ctx, bankId, questions(ctx, bankId).map { it.id })
                .filter { it != questionId && it !in picked }
            all.shuffled().take(limit - picked.size).forEach { picked.add(it) }
        }
        return picked.take(limit).mapNotNull { idx[it] }
    }

    // ---------- 备份 / 恢复（由 Backup 完成） ----------
    fun backup(ctx: Context): String = Backup.export(ctx)

    /**
     * Thin delegates; `Backup` does the export, listing and restore work.
     */
    fun listBackups(ctx: Context): List<File> = Backup.list(ctx)

    fun restore(ctx: Context, file: File): String = Backup.restore(ctx, file)

    // ---------- 搜索 ----------
    /** 关键字搜索（题干 + 选项 + 小题），最多 limit 条 */
    fun search(ctx: Context, query: String, limit: Int = 60): List<SearchHit> {
        val q = query.trim()
        if (q.isEmpty()) return emptyList()
        val out = mutableListOf<SearchHit>()
        for (b in banks) {
            // Loads and caches every bank's question list it passes through, so one search can
            // parse many files.
            val qs = questions(ctx, b.bankId)
            for (x in qs) {
                // Matching is a case-sensitive substring test on plain text; scanning stops as
                // soon as `limit` hits are collected.
                if (matchQuestion(x, q)) {
                    out.add(SearchHit(b.bankId, b.bankName, b.courseName, x.id, snippet(x)))
                    if (out.size >= limit) return out
                }
            }
        }
        return out
    }

    private fun matchQuestion(x: Question, q: String): Boolean {
        // Checks stem, options, then each sub-question's prompt and options, returning on the
        // first match.
        if (Rich.plain(x.content).contains(q)) return true
        if (x.options.any { Rich.plain(it.text).contains(q) }) return true
        for (s in x.subs) {
            if (Rich.plain(s.ask).contains(q)) return true
            if (s.options.any { Rich.plain(it.text).contains(q) }) return true
        }
        return false
    }

    private fun snippet(x: Question): String {
        // Compound questions with an empty stem fall back to the first sub-question's prompt.
        val base = Rich.plain(x.content).ifBlank { x.subs.firstOrNull()?.let { Rich.plain(it.ask) } ?: "" }
        // Cuts at 40 characters and appends an ellipsis; a 45-character stem shows 40 characters
        // plus "…".
        return if (base.length > 40) base.take(40) + "…" else base
    }

    // ---------- 解析 ----------

    private fun loadAudioMap(ctx: Context) {
        try {
            val o = JSONObject(readText(ctx, "audio_map.jsonz"))
            val qm = HashMap<String, String>()
            // The "q" object maps a question id to its audio md5.
            o.optJSONObject("q")?.let { q -> for (k in q.keys()) qm[k] = q.optString(k) }
            val sm = HashMap<String, Map<String, String>>()
            // The "i" object maps a question id to an object of item id to md5, read into a nested
            // map.
            o.optJSONObject("i")?.let { i ->
                for (qid in i.keys()) {
                    val im = i.optJSONObject(qid) ?: continue
                    val m = HashMap<String, String>()
                    for (itemId in im.keys()) m[itemId] = im.optString(itemId)
                    sm[qid] = m
                }
            }
            // Both maps are replaced together, and only after the whole file parsed.
            questionAudioMap = qm
            subAudioMap = sm
        } catch (_: Exception) {
            // 加载失败时保留原映射
        }
    }

    /**
     * Missing or null string fields become "" through `str`, so callers can test with `isBlank`
     * instead of null checks.
     */
    private fun parseQuestions(arr: JSONArray): List<Question> =
        (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            Question(
                id = o.str("questionId"),
                type = o.str("type"),
                level = o.str("level"),
                content = o.str("content"),
                translation = o.str("translation"),
                options = parseOptions(o.optJSONArray("options")),
                answerKey = o.str("answerKey"),
                englishWords = o.str("englishWords"),
                resolve = o.str("resolve"),
                answerAnalysis = o.str("answerAnalysis"),
                subs = parseSubs(o.optJSONArray("subQuestions")),
            )
        }

    private fun parseSubs(arr: JSONArray?): List<SubQuestion> {
        // A null or empty array both give an empty list; a non-empty list marks a compound
        // question.
        if (arr == null || arr.length() == 0) return emptyList()
        return (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            SubQuestion(
                itemId = o.str("itemId"),
                ask = o.str("ask"),
                askTranslation = o.str("askTranslation"),
                options = parseOptions(o.optJSONArray("options")),
                answerKey = o.str("answerKey"),
                englishWords = o.str("englishWords"),
                resolve = o.str("resolve"),
                answerAnalysis = o.str("answerAnalysis"),
            )
        }
    }

    private fun parseOptions(arr: JSONArray?): List<Option> {
        if (arr == null) return emptyList()
        return (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            Option(
                name = o.str("oName"),
                text = o.str("oText"),
                translation = if (o.isNull("oTranslation")) null else o.str("oTranslation"),
                audioMd5 = audioMd5Of(o),
            )
        }
    }

    /**
     * Reduces an audio URL to its file name: the last path segment, with ".mp3" removed in any
     * letter case.
     */
    private fun audioMd5Of(o: JSONObject): String {
        if (o.isNull("oAudio")) return ""
        val url = o.optString("oAudio", "")
        if (url.isEmpty()) return ""
        val tail = url.substringAfterLast('/')
        val s = if (tail.endsWith(".mp3", true)) tail.dropLast(4) else tail
        // Only a 32-character hexadecimal name is kept, lowercased; anything else, including a
        // missing URL, gives "".
        return if (s.length == 32 && s.all { it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' }) s.lowercase() else ""
    }

    private fun parseCatalog(bankId: String, o: JSONObject): Catalog {
        val groups = o.optJSONObject("groups") ?: JSONObject()
        // Each id-list section of the catalog becomes an empty map when absent; a key whose value
        // is not an array maps to an empty list.
        val itemQ = HashMap<String, List<String>>().apply {
            val q = o.optJSONObject("itemQuestions")
            if (q != null) for (k in q.keys()) put(k, toStringList(q.optJSONArray(k)))
        }
        val chapterQ = HashMap<String, List<String>>().apply {
            val q = o.optJSONObject("chapterQuestions")
            if (q != null) for (k in q.keys()) put(k, toStringList(q.optJSONArray(k)))
        }
        val knowledgeQ = HashMap<String, List<String>>().apply {
            val k = o.optJSONObject("knowledgeQuestions")
            if (k != null) for (key in k.keys()) put(key, toStringList(k.optJSONArray(key)))
        }
        // Papers keep file order, which `paperDisplayName` and `themePaperCount` rely on.
        val papers = mutableListOf<Paper>().apply {
            val arr = o.optJSONArray("papers")
            arr?.let { for (i in 0 until it.length()) {
                val p = it.getJSONObject(i)
                add(Paper(
                    paperId = p.str("paperId"),
                    paperName = p.str("paperName"),
                    questionNum = p.optInt("questionNum"),
                    orderNum = p.optInt("orderNum"),
                    questionIds = toStringList(p.optJSONArray("questionIds")),
                ))
            } }
        }
        return Catalog(
            bankId = bankId,
            bankName = o.str("bankName"),
            courseName = o.str("courseName"),
            top = catList(groups.optJSONArray("top")),
            center = catList(groups.optJSONArray("center")),
            bottom = catList(groups.optJSONArray("bottom")),
            itemQuestions = itemQ,
            chapters = navList(o.optJSONArray("chapters")),
            chapterQuestions = chapterQ,
            knowledge = navList(o.optJSONArray("knowledge")),
            knowledgeQuestions = knowledgeQ,
            papers = papers,
        )
    }

    private fun catList(arr: JSONArray?): List<CatItem> {
        if (arr == null) return emptyList()
        return (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            val name = o.str("itemName")
            CatItem(
                itemId = o.str("itemId"),
                itemName = name,
                itemTitle = o.str("itemTitle"),
                showType = o.str("showType"),
                orderNum = o.optInt("orderNum"),
                questionNum = o.optInt("questionNum"),
                live = name == "已做题" || name == "未做题",
            )
        }
    }

    /**
     * Recurses through "children", so a node without that array ends up with an empty child list.
     */
    private fun navList(arr: JSONArray?): List<NavNode> {
        if (arr == null) return emptyList()
        return (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            NavNode(
                navId = o.str("navId"),
                navName = o.str("navName"),
                navType = o.str("navType"),
                orderNum = o.optInt("orderNum"),
                children = navList(o.optJSONArray("children")),
            )
        }
    }

    /**
     * Every read goes through `ResourceStore`, including the ".jsonz" files.
     */
    private fun readText(ctx: Context, asset: String): String = ResourceStore.openText(ctx, asset)

    /**
     * Missing keys and JSON null both give ""; non-string values come back as their string form.
     */
    private fun JSONObject.str(key: String): String = if (isNull(key)) "" else optString(key, "")

    private fun toStringList(arr: JSONArray?): List<String> {
        if (arr == null) return emptyList()
        // Reads by index; an entry that is absent yields an empty string.
        return (0 until arr.length()).map { arr.optString(it) }
    }
}
