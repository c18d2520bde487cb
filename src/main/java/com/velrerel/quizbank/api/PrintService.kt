/*
 * Builds a JSON body for the /print/create endpoint from a Request of enum choices and optional
 * fields, posts it through Api.client, and turns the reply into a CreateResult. Each enum pairs
 * the wire string sent in the body with a display label. A non-ok reply becomes Failed with either
 * a short server message or the fallback text; an ok reply must parse as JSON with a non-blank
 * pdf_url to become Ok. The call runs on Dispatchers.IO, so create must be called from a
 * coroutine.
 */
package com.velrerel.quizbank.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * 打印讲义：POST /print/create 生成 PDF。
 */
object PrintService {

    /** 讲义类型（对应后端 scope） */
    enum class Scope(val wire: String, val label: String) {
        /**
         * Only wire is read by create; label is display text.
         */
        WRONG("wrong", "我的错题"),
        FAVORITE("favorite", "我的收藏"),
        CHAPTER("chapter", "某章高频错题"),
        MOCK("mock", "随机组卷");
    }

    /** 解析详细度（对应后端 resolveMode） */
    enum class Resolve(val wire: String, val label: String) {
        FULL("full", "详细解析"),
        ANSWER("answer", "仅答案"),
        KEY("key", "不给答案");
    }

    /** 答案位置（对应后端 answerMode） */
    enum class AnswerAt(val wire: String, val label: String) {
        END("end", "卷末"),
        AFTER("after", "每题后");
    }

    /** 题间留白（对应后端 space） */
    enum class Space(val wire: String, val label: String) {
        NONE("none", "无"),
        SMALL("small", "小"),
        LARGE("large", "大");
    }

    /** 排序方式（对应后端 orderMode）：按章节 / 随机 */
    enum class Order(val wire: String, val label: String) {
        CHAPTER("chapter", "按章节"),
        RANDOM("random", "随机");
    }

    /** /print/create 请求参数。可选字段仅在有效时上送。 */
    data class Request(
        val scope: Scope,
        // 为空或空白时不上送
        val subject: String? = null,
        val chapter: String? = null, // 为空或空白时不上送
        val count: Int = 0, // 仅 > 0 时上送
        val resolve: Resolve = Resolve.FULL, // 详细度默认详细解析
        val answerAt: AnswerAt = AnswerAt.END, // 默认卷末
        val space: Space = Space.SMALL, // 默认小
        val fontSize: String = "m", // 默认 m
        val order: Order = Order.CHAPTER, // 排序默认按章节
    )

    /** /print/create 成功返回的字段 */
    data class Result(
        val pdfUrl: String,
        val pages: Int,
        val questionCount: Int,
        val subQuestionCount: Int,
        val size: Long,
        val expireAt: String,
        val paper: String,
        val skipped: Int,
        val note: String,
    )

    /**
     * Callers branch on Ok or Failed instead of catching errors for non-ok replies or unparsable
     * bodies.
     */
    sealed class CreateResult {
        data class Ok(val result: Result) : CreateResult()
        data class Failed(val message: String) : CreateResult()
    }

    /**
     * POST /print/create 触发生成考卷 PDF。
     * 响应非 ok、非法 JSON 或缺 pdf_url 时返回 [CreateResult.Failed]。
     */
    suspend fun create(req: Request): CreateResult = withContext(Dispatchers.IO) {
        val body = JSONObject().apply {
            put("scope", req.scope.wire)
            // Null or blank subject and chapter are left out of the body entirely, not sent as
            // empty strings.
            req.subject?.takeIf { it.isNotBlank() }?.let { put("subject", it) }
            req.chapter?.takeIf { it.isNotBlank() }?.let { put("chapter", it) }
            // A count of 0 or less omits the key, e.g. the default 0 sends no count.
            if (req.count > 0) put("count", req.count)
            put("answerMode", req.answerAt.wire)
            put("resolveMode", req.resolve.wire)
            put("space", req.space.wire)
            put("fontSize", req.fontSize)
            put("orderMode", req.order.wire)
        }.toString()
        val resp = Api.client.call("POST", "/print/create", body, true)
        if (!resp.ok) {
            // 仅展示简短可读的后端提示，过滤 HTTP 状态码 / 异常类文本
            val msg = resp.errorMessage("").trim()
            // A message is shown only if it is non-blank, at most 40 characters and free of those
            // words; the digit check rejects only messages under six characters, so "404" is
            // dropped while a longer message containing digits is kept.
            val readable = msg.isNotBlank() && msg.length <= 40 &&
                !msg.contains("Not Found", ignoreCase = true) &&
                !msg.contains("Internal", ignoreCase = true) &&
                !msg.contains("error", ignoreCase = true) &&
                msg.none { it in '0'..'9' && msg.length < 6 }
            return@withContext CreateResult.Failed(if (readable) msg else PRINT_FAILED)
        }
        // 非法 JSON / 缺 pdf_url 一律判失败
        val json = runCatching { JSONObject(resp.body ?: "") }.getOrNull()
            ?: return@withContext CreateResult.Failed(PRINT_FAILED)
        val pdfUrl = json.optString("pdf_url")
        if (pdfUrl.isBlank()) return@withContext CreateResult.Failed(PRINT_FAILED)
        // Missing numeric fields default to 0 and missing strings come back from optString as "".
        CreateResult.Ok(
            Result(
                pdfUrl = pdfUrl,
                pages = json.optInt("pages", 0),
                questionCount = json.optInt("question_count", 0),
                subQuestionCount = json.optInt("sub_question_count", 0),
                size = json.optLong("size", 0L),
                expireAt = json.optString("expire_at"),
                paper = json.optString("paper"),
                skipped = json.optInt("skipped", 0),
                note = json.optString("note"),
            )
        )
    }

    /** 打印讲义失败兜底文案 */
    private const val PRINT_FAILED = "生成失败，请稍后重试"
}
