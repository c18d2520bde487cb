/*
 * Shares one question as plain text through the system share chooser, then logs the share attempt
 * to the server in the background. shareQuestion shortens the stem and builds a message from the
 * subject, a challenge line and the deep link from link. It always ends by calling logShare, even
 * when no app could take the share. The share intro flag lives in its own preferences file.
 * introShown reads it and markIntroShown sets it for good.
 */
package com.velrerel.quizbank.api

import android.content.Context
import android.content.Intent
import com.velrerel.quizbank.data.ToastUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * 分享：用系统分享面板（ACTION_SEND 纯文本）分享单题。
 * 文本里带一句挑战钩子 + 题卡深链。
 */
object ShareHelper {

    private const val SP = "share_prefs"
    private const val K_INTRO = "share_intro_shown"
    /**
     * link appends qid right after this prefix without any encoding.
     */
    const val BASE_URL = "https://quizbank.example/q/"

    /** 深链地址 */
    fun link(qid: String): String = BASE_URL + qid

    /** 分享引导是否已展示过（只展一次） */
    fun introShown(ctx: Context): Boolean =
        ctx.getSharedPreferences(SP, Context.MODE_PRIVATE).getBoolean(K_INTRO, false)

    fun markIntroShown(ctx: Context) {
        ctx.getSharedPreferences(SP, Context.MODE_PRIVATE).edit().putBoolean(K_INTRO, true).apply()
    }

    /** 分享单题：题干精简（过长截断）+ 挑战文案 + 深链。 */
    fun shareQuestion(ctx: Context, subject: String, stem: String, qid: String) {
        // Newlines become spaces before trimming. A 45-character stem keeps its first 30
        // characters plus an ellipsis. A blank stem falls back to a default phrase.
        val brief = stem.replace('\n', ' ').trim().let {
            if (it.length > 30) it.take(30) + "…" else it
        }.ifBlank { "这道题" }
        val body = buildString {
            append("【").append(subject.ifBlank { "启航题库" }).append("】")
            append(brief).append('\n')
            append("我在这道题上卡了，你试试能不能一次做对").append('\n')
            append(link(qid))
        }
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_SUBJECT, "启航题库 · 这道题你会做吗")
            putExtra(Intent.EXTRA_TEXT, body)
        }
        // FLAG_ACTIVITY_NEW_TASK lets startActivity work when ctx is not an Activity.
        val chooser = Intent.createChooser(intent, "分享到").apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        // A failed launch shows a toast instead of throwing.
        runCatching { ctx.startActivity(chooser) }
            .onFailure { ToastUtil.show(ctx, "没有可用的分享应用") }
        logShare(qid)
    }

    /** 记一条分享日志（fire-and-forget，失败忽略）。 */
    fun logShare(qid: String, channel: String = "android_share") {
        // The response is ignored, and any exception is swallowed by runCatching.
        scope.launch {
            runCatching {
                Api.client.call(
                    "POST", "/share/log",
                    JSONObject().put("qid", qid).put("channel", channel).toString(),
                    false
                )
            }
        }
    }

    /**
     * SupervisorJob keeps one failed log call from cancelling the scope for later ones.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
}
