package com.velrerel.quizbank.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.velrerel.quizbank.data.Question
import com.velrerel.quizbank.data.SubQuestion

import kotlinx.coroutines.CoroutineScope

/** 题干 + 选项（QUESTION 区段）。选中选项时经 `pick(...)` 记录作答，`wordClick` 原样交给 QuestionBody。 */
internal class QuizScreenQuestionItem(
    private val sub: SubQuestion?,
    private val q: Question,
    private val answerKey: String,
    private val chosen: String,
    private val scale: Float,
    private val unit: QuizUnit,
    private val wordClick: ((String) -> Unit)?,
    private val mockDoing: Boolean,
    private val mock: Boolean,
    private val bankId: String,
    private val src: String,
    private val srcId: String,
    private val itemId: String,
    private val doneCount: Int,
    private val units: List<QuizUnit>,
    private val scope: CoroutineScope,
    private val key: String,
    private val resolveRequester: BringIntoViewRequester,
    private val mockChosen: MutableState<Map<String, String>>,
    private val startTs: MutableState<Long>,
    private val reviewingState: MutableState<Boolean>,
    private val pickLockedState: MutableState<Boolean>,
    private val showResultState: MutableState<Boolean>,
    private val questionsState: MutableState<List<Question>?>,
    private val tickState: MutableState<Int>,
    private val celebrateState: MutableState<Boolean>,
    private val fullSparkleState: MutableState<Boolean>,
    private val indexState: MutableState<Int>,
) {
    /**
     * Runs as a LazyItemScope extension, so each list item calls it directly. The MutableState
     * holders are not remember keys, so the lambda keeps the holders it first captured until one
     * of the listed keys changes.
     */
    @Composable
    operator fun LazyItemScope.invoke() {
        // Falls back to q.options only when sub or its options is null. An empty list from sub is
        // still used.
        val options = sub?.options ?: q.options
        // remember 保持选项回调的身份，仅在所读入参变化时重建
        val onWordClick: (String) -> Unit = remember(
            mock, bankId, src, srcId, itemId, doneCount, units, scope, key, resolveRequester, unit, answerKey,
        ) {
            { name: String -> pick(
                mock, mockChosen, bankId, startTs, src, srcId, itemId, doneCount, units, scope, reviewingState,
                pickLockedState, showResultState, questionsState, tickState, celebrateState, fullSparkleState,
                indexState, key, resolveRequester, unit.qid, answerKey, name,
            ) }
        }
        // Salt comes from the qid's String hash, so a given question gets the same salt on every
        // run. wordClick is passed through unchanged, while onWordClick records the picked option
        // through pick.
        QuestionBody(options, answerKey, chosen, scale,
            qidSalt = unit.qid.hashCode(),
            wordClick = wordClick, mockDoing = mockDoing,
            onWordClick = onWordClick)
    }
}
