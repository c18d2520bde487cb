/*
 * Builds the scrolling body of the quiz screen for one unit. It shows an optional card for the
 * parent question, then the stem card, then either the ungraded card or the graded answer body,
 * and after an answer exists, the result cards. Every item key includes tick.value, so
 * incrementing tick gives every item a new key and LazyColumn recreates them all instead of
 * reusing old item state. The same MutableState holders are passed down to each child item, so
 * they all read and write one shared screen state. A pointer handler built by
 * quizScreenPointerBlock covers the whole column.
 */
package com.velrerel.quizbank.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velrerel.quizbank.data.Rich

import com.velrerel.quizbank.api.Configs
import com.velrerel.quizbank.data.Ans
import com.velrerel.quizbank.data.Progress
import com.velrerel.quizbank.data.Question
import com.velrerel.quizbank.data.SubQuestion

import kotlinx.coroutines.CoroutineScope

// 答题主体：材料、题干、作答区与结果等条目组成的列表。
internal class QuizScreenBody(
    private val units: List<QuizUnit>,
    private val bankId: String,
    private val key: String,
    private val index: MutableState<Int>,
    private val sub: SubQuestion?,
    private val q: Question,
    private val scale: Float,
    private val curAns: Ans?,
    private val wordClick: ((String) -> Unit)?,
    private val unit: QuizUnit,
    private val lscale: Float,
    private val mock: Boolean,
    private val src: String,
    private val srcId: String,
    private val itemId: String,
    private val chosen: String,
    private val mockDoing: Boolean,
    private val doneCount: Int,
    private val scope: CoroutineScope,
    private val resolveRequester: androidx.compose.foundation.relocation.BringIntoViewRequester,
    private val ctx: Context,
    private val courseName: String,
    private val onOpenQuestion: ((String, String?) -> Unit)?,
    private val onNeedLogin: () -> Unit,
    private val onOpenProfile: () -> Unit,
    private val tick: MutableState<Int>,
    private val mockChosen: MutableState<Map<String, String>>,
    private val startTs: MutableState<Long>,
    private val reviewing: MutableState<Boolean>,
    private val showResult: MutableState<Boolean>,
    private val questions: MutableState<List<Question>>,
    private val pickLocked: MutableState<Boolean>,
    private val celebrate: MutableState<Boolean>,
    private val fullSparkle: MutableState<Boolean>,
    private val shareQid: MutableState<String?>,
    private val shareStem: MutableState<String?>,
    private val shareIntro: MutableState<Boolean>
) {
@Composable
    operator fun invoke(pad: PaddingValues) {
        // remember keeps one block instance per units, bankId and key. Without it, each
        // recomposition would pass a new block and restart the pointer handler, so the handler
        // restarts only when units.size or those inputs change.
        Column(
            Modifier
                .fillMaxSize()
                .padding(pad)
                // 手势处理随题目数量重建
                .pointerInput(units.size, remember(units, bankId, key) { quizScreenPointerBlock(index, units, bankId, key) })
        ) {
            // weight(1f) gives the list the Column's remaining height so it scrolls inside it, and
            // spacedBy puts 10 dp between items.
            LazyColumn(
                Modifier.weight(1f),
                contentPadding = PaddingValues(14.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                    // Only sub-question units get the parent question's card above the stem. A
                    // standalone question shows its content once, in the stem card.
                    if (sub != null) {
                        item(key = "mat_${q.id}_${tick.value}") { QuizItemCard(q, scale, curAns, wordClick) }
                    }
                    item(key = "stem_${unit.qid}_${tick.value}") { StemItem(sub, q, scale, lscale, wordClick, curAns, unit) }
                    // A sub-question's answer key takes precedence over the question's. A blank
                    // result goes to the ungraded card, e.g. sub == null with q.answerKey == ""
                    // yields the ug_ item instead of body_.
                    val keyStr = sub?.answerKey ?: q.answerKey
                    if (keyStr.isBlank()) { item(key = "ug_${unit.qid}_${tick.value}") {
                        BlankKeyItem(q, sub, curAns, scale, mock, bankId, src, srcId, itemId, unit, mockChosen, startTs, reviewing, showResult, questions, tick)
                    } }
                    else item(key = "body_${unit.qid}_${tick.value}") { with(QuizScreenQuestionItem(sub, q, keyStr, chosen, scale, unit, wordClick, mockDoing, mock, bankId, src, srcId, itemId, doneCount, units, scope, key, resolveRequester, mockChosen, startTs, reviewing, pickLocked, showResult, questions, tick, celebrate, fullSparkle, index)) { invoke() } }
                    // Everything below needs a stored answer for this unit. An ungraded answer
                    // (graded false) gets only the resolve card, because every other card checks
                    // ans.graded.
                    curAns?.let { ans ->
                        if (ans.graded && !ans.correct) {
                            item(key = "wrong_${unit.qid}_${tick.value}") { with(QuizScreenVerseItem(bankId, sub, q)) { invoke() } }
                        }
                        item(key = "res_${unit.qid}_${tick.value}") { with(QuizScreenResolveItem(resolveRequester, ans, keyStr, q, sub, scale, lscale)) { invoke() } }
                        // wrongStatus is read on each recomposition, and a negative value shows no
                        // status card. The card is also hidden during review.
                        if (ans.graded && !reviewing.value) { val st = Progress.wrongStatus(bankId, unit.qid); if (st >= 0) item(key = "wstate_${unit.qid}_${tick.value}") {
                            with(QuizScreenStatusItem(st, bankId, unit, sub, q, ctx, courseName, tick, shareQid, shareStem, shareIntro)) { invoke() }
                        } }
                        // This card is shown only for a wrong graded answer outside review, and
                        // only when the caller supplied onOpenQuestion.
                        if (ans.graded && !ans.correct && onOpenQuestion != null && !reviewing.value) item(key = "sim_${unit.qid}_${tick.value}") { with(SimilarCardItem(ctx, bankId, unit, onOpenQuestion)) { invoke() } }
                        // 答错且开启讨论功能时显示讨论入口
                        if (ans.graded && !ans.correct && Configs.repo.flag("discussEnabled")) item(key = "disc_${unit.qid}_${tick.value}") { with(DiscussCardItem(bankId, unit, onNeedLogin, onOpenProfile)) { invoke() } }
                    }
                    // An empty trailing item adds one more 10 dp spacedBy gap after the last card.
                    item {}
            }
        }
    }
}

/** 题干卡：小题标出序号；作答后显示译文；题干中的图随后。 */
@Composable
private fun LazyItemScope.StemItem(
    sub: SubQuestion?, q: Question, scale: Float, lscale: Float, wordClick: ((String) -> Unit)?, curAns: Ans?, unit: QuizUnit,
) {
    // A sub-question unit shows its own ask; otherwise the question's content is used.
    val stem = sub?.ask ?: q.content
    Card(Modifier.fillMaxWidth(), RoundedCornerShape(12.dp), CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)) {
        Column(Modifier.padding(14.dp)) {
            // subIndex is zero-based, so subIndex 0 of a question with 3 subs reads "第 1 / 3 小题".
            if (sub != null) Text("第 ${unit.subIndex + 1} / ${q.subs.size} 小题", style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.primary, modifier = Modifier.padding(bottom = 6.dp))
            // Font size and line height both follow scale, and line height also follows lscale.
            // For example, scale 1.25 and lscale 1.2 give 20 sp text on a 36 sp line.
            WordText(Rich.plain(stem), (16f * scale).sp, (24f * scale * lscale).sp, MaterialTheme.colorScheme.onSurface, onWordClick = wordClick)
            // The sub-question's askTranslation takes precedence over q.translation, and a blank
            // result shows no translation line.
            if (curAns != null) (sub?.askTranslation ?: q.translation).takeIf { it.isNotBlank() }?.let {
                Text(Rich.plain(it), fontSize = (13f * scale).sp, color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.padding(top = 6.dp))
            }
            // Images are pulled from the raw stem, while the text above shows only Rich.plain of
            // it.
            Rich.images(stem).forEach { QImage(it, Modifier.fillMaxWidth().padding(top = 8.dp)) }
        }
    }
}

/** 无标准答案的题：想好后点"看参考答案"记为已答（不判分）；模考中记入答卷。 */
@Composable
private fun LazyItemScope.BlankKeyItem(
    q: Question, sub: SubQuestion?, curAns: Ans?, scale: Float, mock: Boolean, bankId: String, src: String, srcId: String,
    itemId: String, unit: QuizUnit, mockChosen: MutableState<Map<String, String>>, startTs: MutableState<Long>,
    reviewing: MutableState<Boolean>, showResult: MutableState<Boolean>, questions: MutableState<List<Question>>, tick: MutableState<Int>,
) {
    // The unit counts as done from either source: a stored Ans, or an entry for unit.qid in the
    // mock answer map.
    val done = curAns != null || unit.qid in mockChosen.value
    Card(Modifier.fillMaxWidth(), RoundedCornerShape(12.dp), CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)) {
        Column(Modifier.padding(14.dp)) {
            Text(if (done) "已作答（本题不判分）" else "本题不判分，想好答案后查看参考答案", fontSize = (13f * scale).sp,
                color = MaterialTheme.colorScheme.onSurfaceVariant)
            // The button is hidden once done, during review, or while the result is shown. Both
            // branches record "-" as the choice. The non-mock branch then increments tick, which
            // changes every item key in QuizScreenBody and recreates the items.
            if (!done && !reviewing.value && !showResult.value) OutlinedButton(onClick = {
                if (mock) recordMockChoice(bankId, unit.qid, "-", mockChosen, questions, startTs, src, srcId)
                else { Progress.answer(bankId, unit.qid, itemId, sub?.answerKey ?: q.answerKey, "-"); tick.value++ }
            }, modifier = Modifier.padding(top = 8.dp)) { Text(if (mock) "已作答" else "看参考答案") }
        }
    }
}
