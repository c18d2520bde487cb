package com.velrerel.quizbank.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp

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
        Column(
            Modifier
                .fillMaxSize()
                .padding(pad)
                // 手势处理随题目数量重建
                .pointerInput(units.size, remember(units, bankId, key) { quizScreenPointerBlock(index, units, bankId, key) })
        ) {
            LazyColumn(
                Modifier.weight(1f),
                contentPadding = PaddingValues(14.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                    if (sub != null) {
                        // Every key embeds tick.value, so bumping tick gives all entries new keys
                        // and drops their remembered state. The material entry appears only when a
                        // sub-question is current.
                        item(key = "mat_${q.id}_${tick.value}") { MatItem(q, scale, curAns, wordClick) }
                    }
                    item(key = "stem_${unit.qid}_${tick.value}") { StemItem(sub, q, scale, lscale, wordClick, curAns, unit) }
                    // The sub-question's answer key takes precedence; the parent question's key is
                    // used only when sub is null.
                    val keyStr = sub?.answerKey ?: q.answerKey
                    // A blank key shows BlankKeyItem instead of BodyItem. The different key
                    // prefixes stop either one from reusing the other's state.
                    if (keyStr.isBlank()) { item(key = "ug_${unit.qid}_${tick.value}") {
                        BlankKeyItem(q, sub, curAns, scale, mock, bankId, src, srcId, itemId, unit, mockChosen, startTs, reviewing, showResult, questions, tick)
                    } }
                    else item(key = "body_${unit.qid}_${tick.value}") { BodyItem(sub, q, keyStr, chosen, scale, unit, wordClick, mockDoing, mock, bankId, src, srcId, itemId, doneCount, units, scope, key, resolveRequester, mockChosen, startTs, reviewing, pickLocked, showResult, questions, tick, celebrate, fullSparkle, index) }
                    // The wrong, result, status, similar and discussion entries appear only once
                    // an answer exists for this unit.
                    curAns?.let { ans ->
                        if (ans.graded && !ans.correct) {
                            item(key = "wrong_${unit.qid}_${tick.value}") { WrongItem(bankId, sub, q) }
                        }
                        item(key = "res_${unit.qid}_${tick.value}") { ResultItem(resolveRequester, ans, keyStr, q, sub, scale, lscale) }
                        // A negative wrongStatus means no status entry. It is also hidden while
                        // reviewing.
                        if (ans.graded && !reviewing.value) { val st = Progress.wrongStatus(bankId, unit.qid); if (st >= 0) item(key = "wstate_${unit.qid}_${tick.value}") {
                            WrongStateItem(st, bankId, unit, sub, q, ctx, courseName, tick, shareQid, shareStem, shareIntro)
                        } }
                        // This entry is left out when no onOpenQuestion callback is supplied.
                        if (ans.graded && !ans.correct && onOpenQuestion != null && !reviewing.value) item(key = "sim_${unit.qid}_${tick.value}") { SimilarItem(ctx, bankId, unit, onOpenQuestion) }
                        // 答错且开启讨论功能时显示讨论入口
                        if (ans.graded && !ans.correct && Configs.repo.flag("discussEnabled")) item(key = "disc_${unit.qid}_${tick.value}") { DiscussItem(bankId, unit, onNeedLogin, onOpenProfile) }
                    }
                    // This empty trailing item adds one more 10.dp spacedBy gap below the last
                    // entry.
                    item {}
            }
        }
    }
}
