/*
 * Shows the explanation block under a question: a full ResolveCard when the current answer was
 * graded, otherwise only a reference answer that gives no hint of right or wrong. Each text field
 * comes from the sub-question when it has one, else from the main question, through small lookup
 * helpers. The wrapping Box carries resolveRequester, the same requester the question item hands
 * to pick, so the list can bring the start of this block into view.
 */
package com.velrerel.quizbank.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velrerel.quizbank.data.Rich

import com.velrerel.quizbank.data.Ans
import com.velrerel.quizbank.data.Question
import com.velrerel.quizbank.data.SubQuestion

/** 解析：已评分显示解析卡；未评分只露参考答案，不预告对错。 */
internal class QuizScreenResolveItem(
    private val resolveRequester: BringIntoViewRequester,
    private val curAns: Ans,
    private val answerKey: String,
    private val q: Question,
    private val sub: SubQuestion?,
    private val scale: Float,
    private val lscale: Float,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // 挂上 resolveRequester，便于滚动到解析起点
        Box(modifier = Modifier.bringIntoViewRequester(resolveRequester), contentAlignment = Alignment.TopStart) {
            // Only the graded path uses curAns.chosen and answerKey; the ungraded path shows
            // nothing about the user's choice.
            if (curAns.graded) {
                ResolveCard(curAns.chosen, answerKey, resolveOf(q, sub), analysisOf(q, sub), wordsOf(q, sub),
                    scale = scale, lscale = lscale)
            } else {
                UngradedResolve(referenceOf(q, sub), scale)
            }
        }
    }
}

// 小题有自己的解析/生词时用小题的，否则用大题的
internal fun resolveOf(q: Question, sub: SubQuestion?): String = sub?.resolve ?: q.resolve
/**
 * As with resolveOf, the fallback applies only when sub or its field is null; an empty string on
 * the sub-question is kept. referenceOf, below, is the only helper here that falls back on blank
 * text.
 */
internal fun analysisOf(q: Question, sub: SubQuestion?): String = sub?.answerAnalysis ?: q.answerAnalysis
internal fun wordsOf(q: Question, sub: SubQuestion?): String = sub?.englishWords ?: q.englishWords
/** 不判分题的参考答案：解析，没有解析时用答案解析。 */
internal fun referenceOf(q: Question, sub: SubQuestion?): String = resolveOf(q, sub).ifBlank { analysisOf(q, sub) }

/** 不判分题：只给参考答案。 */
@Composable
internal fun UngradedResolve(reference: String, scale: Float) {
    Card(Modifier.fillMaxWidth(), RoundedCornerShape(12.dp), CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)) {
        Column(Modifier.padding(14.dp)) {
            Text("参考答案", style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.primary)
            // The blank check runs on the result of Rich.plain, so the placeholder appears
            // whenever the plain text is blank.
            Text(Rich.plain(reference).ifBlank { "暂无参考答案" }, fontSize = (14 * scale).sp, modifier = Modifier.padding(top = 6.dp))
        }
    }
}
