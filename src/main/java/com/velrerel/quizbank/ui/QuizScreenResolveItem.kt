package com.velrerel.quizbank.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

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
    /**
     * The requester wraps both branches, so scrolling targets the top of this section whether or
     * not the answer is graded.
     */
    @Composable
    operator fun LazyItemScope.invoke() {
        // 挂上 resolveRequester，便于滚动到解析起点
        Box(modifier = Modifier.bringIntoViewRequester(resolveRequester), contentAlignment = Alignment.TopStart) {
            // Only graded answers pass the chosen option next to the key, which lets the card show
            // the verdict.
            if (curAns.graded) {
                ResolveCard(curAns.chosen, answerKey, resolveOf(q, sub), analysisOf(q, sub), wordsOf(q, sub),
                    scale = scale, lscale = lscale)
            } else {
                UngradedResolve(referenceOf(q, sub), scale)
            }
        }
    }
}
