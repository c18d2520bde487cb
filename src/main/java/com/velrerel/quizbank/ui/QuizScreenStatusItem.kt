/*
 * Renders the wrong-question status row: a status label, a mark-mastered action, sharing, and an
 * AI prompt that is given the question as JSON. The item class builds that JSON and the two
 * callbacks, which write into shared MutableState: tickState after marking mastered, and the three
 * share states when the share intro still has to be shown. WrongStatusCard keeps only the local
 * flag that opens AiSheet.
 */
package com.velrerel.quizbank.ui

import android.content.Context
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.velrerel.quizbank.ui.theme.QuizColors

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
        // runCatching turns any exception during building into null, and a null hides the AI
        // button; the object is not remembered, so it is rebuilt on every recomposition.
        val jo = runCatching { JSONObject().apply {
            put("qid", unit.qid)
            // The stem prefers the sub-question's ask, while answer, options and explain below
            // always come from the main question.
            put("stem", Rich.plain(sub?.ask ?: q.content))
            put("answer", q.answerKey)
            val opArr = JSONArray()
            q.options.forEach { opArr.put(it.text) }
            put("options", opArr)
            // Uses the same blank fallback as referenceOf, but always on the main question.
            put("explain", Rich.plain(q.resolve.ifBlank { q.answerAnalysis }))
        } }.getOrNull()
        // When the intro has not been shown, the share does not happen here; the qid and stem are
        // stored in shared state and shareIntroState is raised, leaving the actual share to
        // whatever reads those states.
        WrongStatusCard(status, onMarkMastered = {
            Progress.markMastered(bankId, unit.qid); tickState.value++          // 标记掌握并触发刷新
        }, onShare = {                                                                   // 未看过分享说明时先弹说明
            val stemTxt = Rich.plain(sub?.ask ?: q.content)
            if (ShareHelper.introShown(ctx)) ShareHelper.shareQuestion(ctx, courseName, stemTxt, unit.qid)
            else { shareQidState.value = unit.qid; shareStemState.value = stemTxt; shareIntroState.value = true }
        }, qJsonObj = jo)
    }
}

/** 错题状态卡：状态（新错题/复习中/已掌握）、标记掌握、分享、问 AI（带本题上下文）。 */
@Composable
internal fun WrongStatusCard(status: Int, onMarkMastered: () -> Unit, onShare: () -> Unit, qJsonObj: JSONObject?) {
    // The flag is held in remember, so it resets when the card leaves composition.
    var showAi by remember { mutableStateOf(false) }
    Card(Modifier.fillMaxWidth(), RoundedCornerShape(12.dp), CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)) {
        Row(Modifier.padding(horizontal = 14.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            // Status 0 and 1 get their own labels and any other value gets the mastered label,
            // while the colour and the mark button use status >= 2.
            Text(when (status) { 0 -> "新错题"; 1 -> "复习中"; else -> "已掌握" }, style = MaterialTheme.typography.labelMedium,
                color = if (status >= 2) QuizColors.right else QuizColors.wrong)
            Spacer(Modifier.weight(1f))
            if (status < 2) TextButton(onClick = onMarkMastered) { Text("标记掌握") }
            TextButton(onClick = onShare) { Text("分享") }
            if (qJsonObj != null) TextButton(onClick = { showAi = true }) { Text("问 AI") }
        }
    }
    // AiSheet receives "quiz" together with the question JSON, and its dismiss callback closes it
    // by clearing the flag.
    if (showAi) AiSheet("quiz", qJsonObj) { showAi = false }
}
