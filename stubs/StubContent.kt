/*
 * Server stand-in for tests (see StubServer.kt; run in-process by the tests and
 * `mvn -B test -Dtest=AppStart`, the app pointed at it through the system property quizbank.baseUrl).
 * This file covers content: GET /config (flags, home notices, activity cards, apk entry, banks,
 * resource packages), resource zips built from the files it holds (size, sha256, Range), an apk a
 * test may publish, discussion, question feedback, share log, AI chat (plain replies, daily quota),
 * print (a real small PDF of the questions asked for) and VIP redeem (a purchase: always refused).
 */
package stubs

import java.io.ByteArrayOutputStream
import java.util.zip.GZIPOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.json.JSONArray
import org.json.JSONObject

/** One single-choice question of the bank the stand-in holds. */
internal class Q(val id: String, val chapter: String, val stem: String, val options: List<String>, val key: String, val resolve: String)

internal object Content {
    const val BANK_ID = "gold1000-nav"
    private const val COURSE = "航海学"
    private const val BANK_NAME = "黄金1000-航海学（测试包）"
    private const val PKG_ID = "bank-nav"
    private const val PKG_VERSION = "1"
    private const val AI_DAILY = 20
    private val CHAPTERS = listOf("c1" to "第一章 航海基础", "c2" to "第二章 潮汐与航法")

    val QUESTIONS = listOf(
        Q("nav001", "c1", "我国海图的深度基准面采用", listOf("平均海面", "理论最低潮面", "平均大潮高潮面", "当地平均低潮面"), "B",
            "我国海图水深自理论最低潮面起算，实际水深一般不小于图注水深。"),
        Q("nav002", "c1", "1 海里约等于", listOf("1000 米", "1609 米", "1852 米", "2000 米"), "C",
            "国际上规定 1 海里 = 1852 米。"),
        Q("nav003", "c1", "磁罗经的自差是由什么引起的", listOf("地磁场", "船磁", "纬度变化", "航速"), "B",
            "自差由船上钢铁及电气设备产生的船磁引起；磁差才由地磁引起。"),
        Q("nav004", "c2", "潮汐表中给出的潮高基准面通常与哪个面一致", listOf("海图深度基准面", "平均海面", "大地水准面", "平均高潮面"), "A",
            "潮高与图注水深同起算面，二者相加即为当时实际水深。"),
        Q("nav005", "c2", "航迹推算中，风压差的作用是修正", listOf("船首向与航迹向之差", "真航向与磁航向之差", "计程仪误差", "罗经差"), "A",
            "风使船偏离船首向，航迹向与船首向之差即风压差。"),
    )

    /** The files the stand-in holds, by the logical path the app reads them under. */
    private fun bankFiles(): Map<String, ByteArray> {
        val ids = QUESTIONS.map { it.id }
        // The package's banks.jsonz replaces the app's index, so it lists the banks the app ships (read from its assets) and this one.
        val banks = JSONObject(java.io.File("src/main/assets/banks.jsonz").readText()).apply {
            getJSONArray("banks").put(JSONObject().put("bankId", BANK_ID)
                .put("courseName", COURSE).put("bankName", BANK_NAME).put("questionCount", ids.size).put("subQuestionCount", 0))
        }
        fun item(id: String, name: String, title: String, order: Int) = JSONObject().put("itemId", id).put("itemName", name)
            .put("itemTitle", title).put("showType", "1").put("orderNum", order).put("questionNum", ids.size)
        val catalog = JSONObject().put("bankName", BANK_NAME).put("courseName", COURSE)
            .put("groups", JSONObject().put("top", JSONArray().put(item("i1", "章节练习", "章节练习", 1)))
                .put("center", JSONArray().put(item("i2", "套卷练习", "模拟卷", 2))).put("bottom", JSONArray()))
            .put("itemQuestions", JSONObject().put("i1", JSONArray(ids)).put("i2", JSONArray(ids)))
            .put("chapters", jsonArray(CHAPTERS.mapIndexed { i, (id, name) ->
                JSONObject().put("navId", id).put("navName", name).put("navType", "1").put("orderNum", i + 1).put("children", JSONArray()) }))
            .put("chapterQuestions", JSONObject().apply { CHAPTERS.forEach { (c, _) -> put(c, JSONArray(QUESTIONS.filter { it.chapter == c }.map { it.id })) } })
            .put("knowledge", JSONArray()).put("knowledgeQuestions", JSONObject())
            .put("papers", JSONArray().put(JSONObject().put("paperId", "p1").put("paperName", "模拟卷一")
                .put("questionNum", ids.size).put("orderNum", 1).put("questionIds", JSONArray(ids))))
        val questions = JSONObject().put("questions", jsonArray(QUESTIONS.map { q ->
            JSONObject().put("questionId", q.id).put("type", "1").put("level", "1").put("content", q.stem)
                .put("translation", "").put("answerKey", q.key).put("englishWords", "").put("resolve", q.resolve)
                .put("answerAnalysis", "").put("subQuestions", JSONArray())
                .put("options", jsonArray(q.options.mapIndexed { i, o ->
                    JSONObject().put("oName", ('A' + i).toString()).put("oText", o).put("oTranslation", JSONObject.NULL) }))
        }))
        return linkedMapOf("banks.jsonz" to gzip(banks), "catalog/$BANK_ID.jsonz" to gzip(catalog), "$BANK_ID.jsonz" to gzip(questions))
    }

    private fun gzip(o: JSONObject): ByteArray = ByteArrayOutputStream().also { bos ->
        GZIPOutputStream(bos).use { it.write(o.toString().toByteArray(Charsets.UTF_8)) }
    }.toByteArray()

    /** The resource package zip, built once from [bankFiles] (fixed entry times, so its sha256 is stable). */
    private val pkgZip: ByteArray by lazy {
        ByteArrayOutputStream().also { bos ->
            ZipOutputStream(bos).use { zip ->
                bankFiles().forEach { (path, bytes) ->
                    zip.putNextEntry(ZipEntry(path).apply { time = 0L }); zip.write(bytes); zip.closeEntry()
                }
            }
        }.toByteArray()
    }

    private class Post(val id: Int, val bankId: String, val qid: String, val uid: Long, val nickname: String, val content: String) {
        var likes = 0
        var reports = 0
    }

    private class Pdf(val bytes: ByteArray, val expireAt: Long)
    private class Apk(val versionCode: Int, val versionName: String, val bytes: ByteArray, val notes: String)

    private val posts = ArrayList<Post>()
    val feedback = ArrayList<JSONObject>()
    private val shares = ArrayList<JSONObject>()
    private val aiUsed = HashMap<Pair<Long, java.time.LocalDate>, Int>()
    private val pdfs = HashMap<String, Pdf>()
    private var apk: Apk? = null

    fun reset() { posts.clear(); feedback.clear(); shares.clear(); aiUsed.clear(); pdfs.clear(); apk = null }

    /** Publishes an app update (StubServer.publishApk), which /config then announces and /apk/… serves. */
    fun publishApk(versionCode: Int, versionName: String, bytes: ByteArray, notes: String) {
        apk = Apk(versionCode, versionName, bytes, notes)
    }

    fun register() {
        StubServer.route("GET", "/config") { _ -> config() }
        StubServer.route("GET", "/res/{file}") { r ->
            if (r.params[0] != "$PKG_ID.zip") throw Fail(404, "资源包不存在")
            rangeReply(r, pkgZip, "application/zip")
        }
        StubServer.route("GET", "/apk/{file}") { r -> rangeReply(r, apk?.bytes ?: throw Fail(404, "安装包不存在"), "application/vnd.android.package-archive") }

        StubServer.route("GET", "/discuss/{bankId}/{qid}") { r ->
            val items = posts.filter { it.bankId == r.params[0] && it.qid == r.params[1] && it.reports < 3 }
                .sortedWith(compareByDescending<Post> { it.likes }.thenByDescending { it.id })
            JSONObject().put("items", jsonArray(items.map { p ->
                JSONObject().put("id", p.id).put("nickname", p.nickname).put("content", p.content).put("likeCount", p.likes)
                    .put("uid", p.uid).put("avatar_url", Accounts.users[p.uid]?.avatarUrl.orEmpty())
            }))
        }
        StubServer.route("POST", "/discuss") { r ->
            val u = Accounts.user(r)
            val content = r.str("content")
            when {
                r.str("bankId").isEmpty() || r.str("qid").isEmpty() -> JSONObject().put("ok", false).put("message", "题目信息缺失")
                content.isEmpty() -> JSONObject().put("ok", false).put("message", "内容不能为空")
                content.length > 300 -> JSONObject().put("ok", false).put("message", "内容最多 300 字")
                else -> {
                    val p = Post(posts.size + 1, r.str("bankId"), r.str("qid"), u.id, r.str("nickname").ifEmpty { u.nickname }, content)
                    posts.add(p)
                    ok().put("id", p.id)
                }
            }
        }
        StubServer.route("POST", "/discuss/{id}/like") { r -> post(r).likes++; ok() }
        StubServer.route("POST", "/discuss/{id}/report") { r -> post(r).reports++; ok() }

        StubServer.route("POST", "/feedback/question") { r ->
            val u = Accounts.user(r)
            if (r.str("bankId").isEmpty() || r.str("qid").isEmpty()) throw Fail(400, "题目信息缺失")
            if (r.str("kind") !in setOf("question", "resolve")) throw Fail(400, "反馈类型不正确")
            if (r.str("reason").isEmpty() && r.str("detail").isEmpty()) throw Fail(400, "请填写反馈内容")
            feedback.add(JSONObject(r.json.toString()).put("uid", u.id).put("at", now()))
            ok().put("id", feedback.size)
        }
        StubServer.route("POST", "/share/log") { r ->
            if (r.str("qid").isEmpty()) throw Fail(400, "缺少题目")
            shares.add(JSONObject().put("qid", r.str("qid")).put("channel", r.str("channel")).put("at", now()))
            ok()
        }
        StubServer.route("POST", "/ai/chat") { r -> aiChat(r) }
        StubServer.route("POST", "/print/create") { r -> printCreate(r) }
        StubServer.route("GET", "/print/files/{file}") { r ->
            val pdf = pdfs[r.params[0]]?.takeIf { it.expireAt > now() } ?: throw Fail(404, "讲义已过期，请重新生成")
            rangeReply(r, pdf.bytes, "application/pdf")
        }
        StubServer.route("POST", "/vip/redeem") { r ->
            Accounts.user(r)
            // Membership is a purchase: no code is ever valid here.
            throw Fail(400, "兑换码无效或已被使用")
        }
    }

    private fun post(r: Req) = posts.firstOrNull { it.id.toString() == r.params[0] } ?: throw Fail(404, "评论不存在")

    private fun config(): JSONObject {
        val base = StubServer.baseUrl
        val pkgUrl = "$base/res/$PKG_ID.zip"
        val o = JSONObject()
            .put("flags", JSONObject().put("discussEnabled", true))
            .put("strings", JSONObject())
            .put("banks", JSONArray().put(JSONObject().put("bankId", BANK_ID).put("version", PKG_VERSION)
                .put("url", pkgUrl).put("sha256", sha256(pkgZip)).put("size", pkgZip.size)))
            .put("notices", JSONArray().put(JSONObject().put("level", "high").put("title", "$COURSE 题库包 v$PKG_VERSION 已发布")
                .put("body", "共 ${QUESTIONS.size} 题，可在资源管理中下载").put("route", "resources")))
            .put("activities", Activities.cards())
            .put("resources", JSONArray().put(JSONObject().put("id", PKG_ID).put("name", "$COURSE 题库")
                .put("desc", "${QUESTIONS.size} 道题 · ${CHAPTERS.size} 章").put("version", PKG_VERSION)
                .put("size", pkgZip.size).put("sha256", sha256(pkgZip)).put("url", pkgUrl)
                .put("required", true).put("group", "题库").put("kind", "text")))
        apk?.let { a ->
            o.put("apk", JSONObject().put("versionCode", a.versionCode).put("versionName", a.versionName)
                .put("url", "$base/apk/quizbank-${a.versionCode}.apk").put("size", a.bytes.size)
                .put("sha256", sha256(a.bytes)).put("notes", a.notes))
        }
        return o
    }

    private fun aiChat(r: Req): JSONObject {
        val u = Accounts.user(r)
        val key = u.id to today()
        val used = aiUsed[key] ?: 0
        if (used >= AI_DAILY) throw Fail(429, "今日 AI 提问次数已用完，明天再来")
        val msgs = r.json.optJSONArray("messages") ?: JSONArray()
        val last = (msgs.length() - 1 downTo 0).mapNotNull { msgs.optJSONObject(it) }
            .firstOrNull { it.optString("role") == "user" }?.optString("content")?.trim().orEmpty()
        if (last.isEmpty()) throw Fail(400, "请输入问题")
        aiUsed[key] = used + 1
        val ctx = r.json.optJSONObject("context")
        val reply = if (ctx != null) {
            "你问的是：「$last」\n本题答案：${ctx.optString("answer").ifEmpty { "未提供" }}\n" +
                ctx.optString("explain").ifEmpty { "这道题暂无解析，建议回到题干逐个排除选项。" }
        } else {
            "已收到你的问题：「$last」。客服会尽快处理；常见问题可在「我的」页查看。"
        }
        return JSONObject().put("reply", reply).put("remaining", AI_DAILY - used - 1)
    }

    private fun printCreate(r: Req): JSONObject {
        val u = Accounts.user(r)
        val scope = r.str("scope")
        val subject = r.str("subject")
        val chapter = r.str("chapter")
        val byId = QUESTIONS.associateBy { it.id }
        val held = { key: String -> key.substringBefore('|') == BANK_ID }
        var skipped = 0
        // Which questions: the user's synced wrong/favourite records, a chapter's most-missed ones, or a random draw.
        val picked: List<Q> = when (scope) {
            "wrong", "favorite" -> u.records.filter { (_, v) ->
                val wanted = if (scope == "wrong") v.json.optInt("status") == 2 || v.json.optInt("wrongCount") > 0
                    else v.json.optInt("starCount") > 0
                wanted && !v.json.optBoolean("deleted")
            }.mapNotNull { (k, _) -> if (held(k)) byId[k.substringAfter('|')] else { skipped++; null } }
            "chapter" -> QUESTIONS.filter { q -> chapter.isEmpty() || CHAPTERS.any { it.first == q.chapter && (chapter == it.first || chapter == it.second) } }
                .sortedByDescending { q -> Accounts.users.values.sumOf { it.records["$BANK_ID|${q.id}"]?.json?.optInt("wrongCount") ?: 0 } }
            "mock" -> QUESTIONS.shuffled()
            else -> throw Fail(400, "讲义类型不正确")
        }.filter { subject.isEmpty() || subject == BANK_ID || subject == COURSE }
        val count = r.json.optInt("count", 0)
        var qs = if (count > 0) picked.take(count) else picked
        if (r.str("orderMode") == "random") qs = qs.shuffled()
        else qs = qs.sortedBy { QUESTIONS.indexOf(it) }
        if (qs.isEmpty()) throw Fail(400, if (skipped > 0) "所选题目暂不支持打印" else "没有可打印的题目")

        val answerAfter = r.str("answerMode") == "after"
        val resolve = r.str("resolveMode").ifEmpty { "full" }
        val gap = when (r.str("space")) { "none" -> 0; "large" -> 6; else -> 2 }
        val size = if (r.str("fontSize") == "l") 13f else if (r.str("fontSize") == "s") 9f else 11f
        val title = when (scope) { "wrong" -> "我的错题"; "favorite" -> "我的收藏"; "chapter" -> "章节高频错题"; else -> "随机组卷" }
        val lines = ArrayList<Pair<String, Float>>()
        lines.add("$COURSE · $title（${qs.size} 题）" to size + 5)
        lines.add("" to size)
        fun answerOf(q: Q) = when (resolve) {
            "key" -> null
            "answer" -> "答案：${q.key}"
            else -> "答案：${q.key}　解析：${q.resolve}"
        }
        qs.forEachIndexed { i, q ->
            lines.add("${i + 1}. ${q.stem}" to size)
            q.options.forEachIndexed { j, o -> lines.add("    ${'A' + j}. $o" to size) }
            if (answerAfter) answerOf(q)?.let { lines.add(it to size - 1) }
            repeat(gap) { lines.add("" to size) }
        }
        if (!answerAfter && resolve != "key") {
            lines.add("参考答案" to size + 2)
            qs.forEachIndexed { i, q -> lines.add("${i + 1}. ${answerOf(q)!!.removePrefix("答案：")}" to size - 1) }
        }
        val (bytes, pages) = PdfWriter.write(lines)
        val name = sha256(bytes).take(16) + ".pdf"
        val expire = now() + 24 * 3600_000L
        pdfs[name] = Pdf(bytes, expire)
        return JSONObject().put("pdf_url", "${StubServer.baseUrl}/print/files/$name").put("pages", pages)
            .put("question_count", qs.size).put("sub_question_count", 0).put("size", bytes.size)
            .put("expire_at", isoTime(expire)).put("paper", "A4").put("skipped", skipped)
            .put("note", if (answerAfter) "答案附在每题后" else if (resolve == "key") "不含答案" else "答案附在卷末")
    }
}

/**
 * A minimal PDF 1.4 writer: A4 pages of text lines in the standard Chinese font STSong-Light
 * (UniGB-UCS2-H, not embedded), lines wrapped by width, text as UTF-16BE hex strings.
 */
internal object PdfWriter {
    private const val W = 595f
    private const val H = 842f
    private const val MARGIN = 50f

    fun write(lines: List<Pair<String, Float>>): Pair<ByteArray, Int> {
        // Lay the lines out on pages.
        val pages = ArrayList<StringBuilder>()
        var page = StringBuilder()
        var y = H - MARGIN
        fun newPage() { pages.add(page); page = StringBuilder(); y = H - MARGIN }
        for ((text, size) in lines) {
            for (part in wrap(text, size)) {
                if (y - size * 1.5f < MARGIN) newPage()
                y -= size * 1.5f
                if (part.isNotEmpty()) page.append("BT /F1 %.1f Tf %.1f %.1f Td <%s> Tj ET\n".format(java.util.Locale.US, size, MARGIN, y, utf16(part)))
            }
        }
        pages.add(page)

        val out = ByteArrayOutputStream()
        val offsets = ArrayList<Int>()
        fun obj(body: String) { offsets.add(out.size()); out.write("${offsets.size} 0 obj\n$body\nendobj\n".toByteArray(Charsets.ISO_8859_1)) }
        out.write("%PDF-1.4\n%".toByteArray(Charsets.ISO_8859_1)); out.write(byteArrayOf(-30, -29, -49, -45, 10))
        val kids = pages.indices.joinToString(" ") { "${6 + it * 2} 0 R" }
        obj("<< /Type /Catalog /Pages 2 0 R >>")
        obj("<< /Type /Pages /Kids [$kids] /Count ${pages.size} >>")
        obj("<< /Type /Font /Subtype /Type0 /BaseFont /STSong-Light /Encoding /UniGB-UCS2-H /DescendantFonts [4 0 R] >>")
        obj("<< /Type /Font /Subtype /CIDFontType0 /BaseFont /STSong-Light /CIDSystemInfo << /Registry (Adobe) /Ordering (GB1) /Supplement 2 >> /FontDescriptor 5 0 R /DW 1000 /W [1 95 500] >>")
        obj("<< /Type /FontDescriptor /FontName /STSong-Light /Flags 6 /FontBBox [-25 -254 1000 880] /ItalicAngle 0 /Ascent 880 /Descent -120 /CapHeight 880 /StemV 93 >>")
        for (p in pages) {
            val content = p.toString().trimEnd('\n')
            obj("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 ${W.toInt()} ${H.toInt()}] /Resources << /Font << /F1 3 0 R >> >> /Contents ${offsets.size + 2} 0 R >>")
            obj("<< /Length ${content.length} >>\nstream\n$content\nendstream")
        }
        val xref = out.size()
        val sb = StringBuilder("xref\n0 ${offsets.size + 1}\n0000000000 65535 f \n")
        offsets.forEach { sb.append("%010d 00000 n \n".format(it)) }
        sb.append("trailer\n<< /Size ${offsets.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
        out.write(sb.toString().toByteArray(Charsets.ISO_8859_1))
        return out.toByteArray() to pages.size
    }

    /** Splits [text] so each piece fits the text width (CJK a full em, other characters half). */
    private fun wrap(text: String, size: Float): List<String> {
        if (text.isEmpty()) return listOf("")
        val max = W - 2 * MARGIN
        val out = ArrayList<String>()
        val cur = StringBuilder()
        var width = 0f
        for (c in text) {
            val cw = if (c.code < 0x2E80) size * 0.5f else size
            if (width + cw > max) { out.add(cur.toString()); cur.setLength(0); width = 0f }
            cur.append(c); width += cw
        }
        out.add(cur.toString())
        return out
    }

    private fun utf16(s: String): String = hex(s.toByteArray(Charsets.UTF_16BE))
}
