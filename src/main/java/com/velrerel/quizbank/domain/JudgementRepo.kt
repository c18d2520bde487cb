/*
 * Loads a JSON corpus of commentary lines once and hands out lines for moods, wrong answers, knot
 * states, a daily card and retries. load parses through loadFromJson into lists and maps held in
 * fields, and every getter reads those fields, returning an empty JudgementLine when the relevant
 * list is missing or empty. Wrong-answer lookup strips tags from the stem, then tries keyword
 * blocks of the same subject, then subject lines, then generic lines. The rotating getters share
 * the cursor map and genericIdx, so repeated calls cycle through lines and skip the caller's
 * previous text. The card and retry getters are pure index arithmetic.
 */
package com.velrerel.quizbank.domain

import android.content.Context
import com.velrerel.quizbank.api.ResourceStore
import java.util.Calendar
import org.json.JSONArray
import org.json.JSONObject

/**
 * 业主锐评语料库（judgement.json）。纯文本赋值，无 UI。
 * 提供：mood→台词（flowLine）、错答关键词匹配（wrongLine）、结城候场（knotLine）、每日嘴硬（cardLine）、重试锐评（retryLine）。
 * 轮换键：flow:<mood> / subject:<subj> / block:<id> / knot:<state>；generic 使用独立游标。
 */
object JudgementRepo {

    /**
     * Read outside the lock in load as a fast path; set true only as the last step of a successful
     * parse.
     */
    @Volatile private var loaded = false

    private var flow: Map<String, List<JudgementLine>> = emptyMap()
    private var blocks: List<Block> = emptyList()
    private var subjects: Map<String, List<JudgementLine>> = emptyMap()
    private var generic: List<JudgementLine> = emptyList()
    private var knot: Map<String, List<JudgementLine>> = emptyMap()
    private var card: List<CardGroup> = emptyList()
    private var retry: List<JudgementLine> = emptyList()

    /**
     * Holds, per rotation key such as flow:ADVANCE or block:<id>, the index of the next line to
     * try; cleared on each successful parse.
     */
    private val cursor = HashMap<String, Int>()
    private var genericIdx = 0

    /**
     * Only clears the flag: data and cursors stay as they are until the next load parses again.
     */
    fun reset() { loaded = false }

    fun load(context: Context) {
        if (loaded) return
        synchronized(this) {
            if (loaded) return
            // Any parse failure, including a missing flow, wrong or knot object, is swallowed;
            // loaded stays false, so a later load call tries again.
            runCatching { loadFromJson(ResourceStore.openTextPlain(context, "judgement.json")) }
        }
    }

    internal fun loadFromJson(text: String) {
        val root = JSONObject(text)

        // getJSONObject throws when the key is absent, so flow, wrong and knot are required, while
        // card and retry fall back to empty lists.
        val flowObj = root.getJSONObject("flow")
        // Flow entries are plain strings rather than objects, so only text is filled; keys are the
        // lowercased enum names.
        flow = mapOf(
            Mood.ADVANCE.name.lowercase() to parseStrings(flowObj.optJSONArray(Mood.ADVANCE.name.lowercase())),
            Mood.IDLE.name.lowercase() to parseStrings(flowObj.optJSONArray(Mood.IDLE.name.lowercase())),
            Mood.SOFT.name.lowercase() to parseStrings(flowObj.optJSONArray(Mood.SOFT.name.lowercase()))
        )

        val wrongObj = root.getJSONObject("wrong")
        blocks = parseBlocks(wrongObj.optJSONArray("blocks"))
        subjects = parseSubjects(wrongObj.optJSONObject("subjects"))
        generic = parseLines(wrongObj.optJSONArray("generic"))

        val knotObj = root.getJSONObject("knot")
        knot = mapOf(
            KnotState.ENTER.name.lowercase() to parseLines(knotObj.optJSONArray("enter")),
            KnotState.SOLVE.name.lowercase() to parseLines(knotObj.optJSONArray("solve")),
            KnotState.CLEAR.name.lowercase() to parseLines(knotObj.optJSONArray("clear")),
            KnotState.STALE.name.lowercase() to parseLines(knotObj.optJSONArray("stale"))
        )

        card = parseCard(root.optJSONArray("card"))
        retry = parseLines(root.optJSONArray("retry"))

        // 解析成功后才重置游标
        cursor.clear()
        genericIdx = 0
        loaded = true
    }

    /** mood 台词，按 flow:<mood> 轮换。 */
    fun flowLine(mood: Mood, lastText: String?): JudgementLine {
        // The map key is lowercase but the rotation key uses the enum name as is, e.g.
        // flow:ADVANCE; an unknown mood or an empty list gives an empty line.
        return next(flow[mood.name.lowercase()] ?: return JudgementLine(""), "flow:${mood.name}", lastText)
            ?: JudgementLine("")
    }

    /** 错答关键词匹配：block > subject > generic。 */
    fun wrongLine(subject: String, stem: String, lastText: String?): JudgementLine {
        val cleanStem = stem.stripTags()

        val matchedBlock = matchBlock(cleanStem, subject)
        if (matchedBlock != null) {
            return next(matchedBlock.lines, "block:${matchedBlock.id}", lastText)
                ?: JudgementLine("")
        }

        // An empty subject array counts as absent, so that subject falls through to the generic
        // lines.
        val subjectLines = subjects[subject]
        if (!subjectLines.isNullOrEmpty()) {
            return next(subjectLines, "subject:$subject", lastText) ?: JudgementLine("")
        }

        return nextGeneric(lastText) ?: JudgementLine("")
    }

    /** 结城候场。 */
    fun knotLine(state: KnotState, lastText: String?): JudgementLine {
        return next(knot[state.name.lowercase()] ?: return JudgementLine(""), "knot:${state.name}", lastText)
            ?: JudgementLine("")
    }

    /** 每日嘴硬。group 由 dateKey 决定，句子由 dateKey 决定。 */
    fun cardLine(dateKey: String): JudgementLine {
        if (card.isEmpty()) return JudgementLine("")
        val doy = dayOfYear(dateKey)
        val group = card[Math.floorMod(doy, card.size)]
        if (group.lines.isEmpty()) return JudgementLine("")
        return group.lines[Math.floorMod(doy, group.lines.size)]
    }

    /** 重试锐评。round 为重试轮次。 */
    fun retryLine(round: Int): JudgementLine {
        if (retry.isEmpty()) return JudgementLine("")
        // floorMod keeps negative rounds in range; with 4 lines, round 5 gives index 1 and round
        // -1 gives index 3.
        return retry[Math.floorMod(round, retry.size)]
    }

    // ==================== 内部 ====================

    /** 三趟匹配，仅本科目 block：强关键词 → 短词 → 单字符。每趟取命中分数最高者。 */
    private fun matchBlock(stem: String, subject: String): Block? {
        // A hit in an earlier pass wins even if a later pass would score more hits.
        val subjectBlocks = blocks.filter { it.subject == subject }

        // 第一趟：强关键词（≥4 字符 CJK，或任何非 CJK 词）。
        val bestStrong = scan(stem, subject, subjectBlocks, strongOnly = true)
        if (bestStrong != null) return bestStrong

        // 第二趟：短词（2-3 字符 CJK）。
        val bestShort = scan(stem, subject, subjectBlocks, shortOnly = true)
        if (bestShort != null) return bestShort

        // 第三趟：单字符 CJK。仅本科目命中，无匹配则不接。
        return scan(stem, subject, subjectBlocks, singleOnly = true)
    }

    private fun scan(
        stem: String,
        subject: String,
        candidates: List<Block>,
        strongOnly: Boolean = false,
        shortOnly: Boolean = false,
        singleOnly: Boolean = false
    ): Block? {
        var best: Block? = null
        var bestCount = 0
        var bestLen = 0

        for (block in candidates) {
            var hitCount = 0
            var hitLen = 0
            for (kw in block.keywords) {
                val accept = when {
                    singleOnly -> isSingleChar(kw) && block.subject == subject && stem.contains(kw)
                    strongOnly -> isStrong(kw) && matchKw(stem, kw)
                    shortOnly -> isShortCjk(kw) && stem.contains(kw)
                    else -> false
                }
                if (accept) { hitCount++; hitLen += kw.length }
            }
            if (hitCount <= 0) continue

            // 取最强 block：命中数多者胜；同命中则总关键词长度更长者胜
            if (hitCount > bestCount || (hitCount == bestCount && hitLen > bestLen)) {
                best = block
                bestCount = hitCount
                bestLen = hitLen
            }
        }
        return best
    }

    private fun matchKw(stem: String, kw: String): Boolean = when {
        hasCjk(kw) -> stem.contains(kw)
        else -> containsWord(stem, kw)
    }

    /** 强关键词：≥4 CJK 字符（长词短语），或不含 CJK 的词。用于精准命中。 */
    private fun isStrong(kw: String): Boolean =
        !hasCjk(kw) || kw.length >= 4

    /** 短关键词：2-3 CJK 字符（密集出现，需第二趟兜底）。 */
    private fun isShortCjk(kw: String): Boolean =
        hasCjk(kw) && kw.length in 2..3

    /** 单字符关键词：仅限本科目 block 命中（作用域约束防误触）。 */
    private fun isSingleChar(kw: String): Boolean =
        hasCjk(kw) && kw.length == 1

    /**
     * Only the CJK Unified Ideographs range counts, and length is counted in chars, so a mixed
     * keyword like A函数 has CJK and length 3 and is treated as short. A keyword with no such
     * ideograph, including an empty one, is classed as strong.
     */
    private fun hasCjk(s: String): Boolean = s.any { it.code in 0x4E00..0x9FFF }

    /** 拉丁词用 ASCII 词边界（字母/数字不构成词边界）匹配。 */
    private fun containsWord(text: String, word: String): Boolean {
        val t = text.lowercase()
        val w = word.lowercase()
        if (w.isEmpty()) return false
        // CJK characters and punctuation count as boundaries, so dna matches in 提取DNA片段, but ph
        // does not match inside graph. Searching again from idx + 1 also checks overlapping
        // occurrences.
        var idx = t.indexOf(w)
        while (idx >= 0) {
            val before = if (idx == 0) ' ' else t[idx - 1]
            val after = if (idx + w.length >= t.length) ' ' else t[idx + w.length]
            if (!(before.isAsciiAlnum() || after.isAsciiAlnum())) return true
            idx = t.indexOf(w, idx + 1)
        }
        return false
    }

    private fun Char.isAsciiAlnum(): Boolean =
        (this in 'a'..'z') || (this in 'A'..'Z') || (this in '0'..'9')

    /** 轮换取句：从指针开始找第一个 text != lastText 的句，命中后指针+1。全同则退化返当前。 */
    private fun next(lines: List<JudgementLine>, key: String, lastText: String?): JudgementLine? {
        if (lines.isEmpty()) return null
        // Scans at most one full cycle from the cursor. Example: lines [a, b, c], cursor 0,
        // lastText a: index 0 is skipped, b is returned and the cursor becomes 2.
        var ptr = cursor[key] ?: 0
        repeat(lines.size) {
            val idx = (ptr + it) % lines.size
            val line = lines[idx]
            if (lastText == null || line.text != lastText) {
                cursor[key] = (idx + 1) % lines.size
                return line
            }
        }
        // 全句同（极小集合）：退化返当前，避免漂移
        cursor[key] = (ptr + 1) % lines.size
        return lines[ptr]
    }

    private fun nextGeneric(lastText: String?): JudgementLine? {
        // Same rotation as next, but the position lives in genericIdx rather than in the cursor
        // map.
        if (generic.isEmpty()) return null
        var ptr = genericIdx
        repeat(generic.size) {
            val idx = (ptr + it) % generic.size
            val line = generic[idx]
            if (lastText == null || line.text != lastText) {
                genericIdx = (idx + 1) % generic.size
                return line
            }
        }
        genericIdx = (ptr + 1) % generic.size
        return generic[ptr]
    }

    /**
     * Removes everything from a < to the next >, so markup in the stem cannot produce keyword
     * hits; a lone < with no closing > is kept.
     */
    private fun String.stripTags(): String = replace(Regex("<[^>]*>"), "")

    /** dateKey 为 "yyyyMMdd" 时取当年第几天；其它格式退化为 hashCode。 */
    private fun dayOfYear(dateKey: String): Int {
        // Example: 20240301 gives 61 because 2024 is a leap year. Calendar is lenient by default,
        // so an out-of-range month or day rolls into a neighbouring date rather than throwing.
        if (dateKey.length == 8 && dateKey.all { it.isDigit() }) {
            return try {
                val y = dateKey.substring(0, 4).toInt()
                val mo = dateKey.substring(4, 6).toInt()
                val d = dateKey.substring(6, 8).toInt()
                Calendar.getInstance().apply {
                    clear()
                    set(y, mo - 1, d)
                }.get(Calendar.DAY_OF_YEAR)
            } catch (e: Exception) {
                dateKey.hashCode()
            }
        }
        // hashCode can be negative, which is why callers index with floorMod.
        return dateKey.hashCode()
    }

    // ==================== 解析 ====================

    private fun parseStrings(arr: JSONArray?): List<JudgementLine> {
        if (arr == null) return emptyList()
        val out = ArrayList<JudgementLine>(arr.length())
        for (i in 0 until arr.length()) {
            // Unlike parseLines, each array slot yields a line, and text is the only field set.
            val s = arr.optString(i, "")
            out.add(JudgementLine(s))
        }
        return out
    }

    private fun parseLines(arr: JSONArray?): List<JudgementLine> {
        if (arr == null) return emptyList()
        val out = ArrayList<JudgementLine>(arr.length())
        for (i in 0 until arr.length()) {
            // Entries that are not JSON objects are skipped; missing fields become empty strings.
            val o = arr.optJSONObject(i) ?: continue
            out.add(
                JudgementLine(
                    text = o.optString("text", ""),
                    gloss = o.optString("gloss", ""),
                    source = o.optString("source", "")
                )
            )
        }
        return out
    }

    private fun parseBlocks(arr: JSONArray?): List<Block> {
        if (arr == null) return emptyList()
        val out = ArrayList<Block>(arr.length())
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val kws = ArrayList<String>()
            // A block without a keywords array gets no keywords, so no scan pass can ever select
            // it.
            val kwArr = o.optJSONArray("keywords")
            if (kwArr != null) {
                for (j in 0 until kwArr.length()) kws.add(kwArr.optString(j, ""))
            }
            out.add(
                Block(
                    id = o.optString("id", ""),
                    subject = o.optString("subject", ""),
                    name = o.optString("name", ""),
                    keywords = kws,
                    lines = parseLines(o.optJSONArray("lines"))
                )
            )
        }
        return out
    }

    private fun parseSubjects(o: JSONObject?): Map<String, List<JudgementLine>> {
        if (o == null) return emptyMap()
        val map = HashMap<String, List<JudgementLine>>(o.length())
        val it = o.keys()
        while (it.hasNext()) {
            val k = it.next()
            // Each top-level key becomes a subject name, matched exactly against the subject
            // argument of wrongLine.
            map[k] = parseLines(o.optJSONArray(k))
        }
        return map
    }

    private fun parseCard(arr: JSONArray?): List<CardGroup> {
        if (arr == null) return emptyList()
        val out = ArrayList<CardGroup>(arr.length())
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            out.add(
                CardGroup(
                    group = o.optString("group", ""),
                    lines = parseLines(o.optJSONArray("lines"))
                )
            )
        }
        return out
    }
}
