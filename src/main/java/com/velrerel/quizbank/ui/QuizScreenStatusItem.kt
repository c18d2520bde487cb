package com.velrerel.quizbank.ui

import android.content.Context

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.velrerel.quizbank.api.ShareHelper
import com.velrerel.quizbank.data.Progress
import com.velrerel.quizbank.data.Question
import com.velrerel.quizbank.data.Rich
import com.velrerel.quizbank.data.SubQuestion

import org.json.JSONArray
import org.json.JSONObject

/** 错题状态卡：标记掌握、分享本题，并附本题的 JSONObject（构造失败时为 null）。 */
internal class QuizScreenStatusItem(
    private val status: Int,
    private val bankId: String,
    private val unit: QuizUnit,
    private val sub: SubQuestion?,
    private val q: Question,
    private val ctx: Context,
    private val courseName: String,
    private val tickState: MutableState<Int>,
    private val shareQidState: MutableState<String?>,
    private val shareStemState: MutableState<String?>,
    private val shareIntroState: MutableState<Boolean>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // Any exception while building the object yields null, and the card is still shown without
        // it.
        val jo = runCatching { JSONObject().apply {
            put("qid", unit.qid)
            put("stem", Rich.plain(sub?.ask ?: q.content))
            // Answer and options always come from q, even when sub is set. Only the stem uses sub.
            put("answer", q.answerKey)
            val opArr = JSONArray()
            q.options.forEach { opArr.put(it.text) }
            put("options", opArr)
            // Uses resolve, or answerAnalysis when resolve is blank.
            put("explain", Rich.plain(q.resolve.ifBlank { q.answerAnalysis }))
        } }.getOrNull()
        WrongStatusCard(status, onTick = {
            Progress.markMastered(bankId, unit.qid); tickState.value++          // 标记掌握并触发刷新
        }, onShare = {                                                                   // 未看过分享说明时先弹说明
            val stemTxt = Rich.plain(sub?.ask ?: q.content)
            if (ShareHelper.introShown(ctx)) ShareHelper.shareQuestion(ctx, courseName, stemTxt, unit.qid)
            else { shareQidState.value = unit.qid; shareStemState.value = stemTxt; shareIntroState.value = true }
        }, qJsonObj = jo)
    }
}
