/*
 * Renders one question's options inside a lazy list item and turns a tap on an option into a call
 * to pick, passing along the many shared MutableState holders the class was built with. The class
 * keeps no state of its own: invoke picks the option list, wraps pick in a remembered callback and
 * hands everything to QuestionBody. QuestionBody works out each option's display state from
 * answerKey, chosen and mockDoing. Once an answer counts as made, it blocks further taps, marks
 * right and wrong with hand-drawn glyphs, and turns on word lookup and translations.
 */
package com.velrerel.quizbank.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velrerel.quizbank.data.Option
import com.velrerel.quizbank.data.Rich
import com.velrerel.quizbank.ui.components.CeladonCheck
import com.velrerel.quizbank.ui.components.CinnabarCircle
import com.velrerel.quizbank.ui.theme.QuizColors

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
    private val questionsState: MutableState<List<Question>>,
    private val tickState: MutableState<Int>,
    private val celebrateState: MutableState<Boolean>,
    private val fullSparkleState: MutableState<Boolean>,
    private val indexState: MutableState<Int>,
) {
    /**
     * Declared as an operator extension on LazyItemScope, so the list builder can call the item
     * object like a function from inside an item block.
     */
    @Composable
    operator fun LazyItemScope.invoke() {
        // The main question's options are used when sub is null or when the sub-question's options
        // are null.
        val options = sub?.options ?: q.options
        // remember 保持选项回调的身份，仅在所读入参变化时重建
        val onPick: (String) -> Unit = remember(
            mock, bankId, src, srcId, itemId, doneCount, units, scope, key, resolveRequester, unit, answerKey,
        ) {
            { name: String -> pick(
                mock, mockChosen, bankId, startTs, src, srcId, itemId, doneCount, units, scope, reviewingState,
                pickLockedState, showResultState, questionsState, tickState, celebrateState, fullSparkleState,
                indexState, key, resolveRequester, unit.qid, answerKey, name,
            ) }
        }
        // Salt comes from the qid's String hash, so a given question gets the same salt on every
        // run. wordClick is passed through unchanged, while onPick records the picked option
        // through pick.
        QuestionBody(options, answerKey, chosen, scale,
            qidSalt = unit.qid.hashCode(),
            wordClick = wordClick, mockDoing = mockDoing,
            onPick = onPick)
    }
}

/**
 * 选项列表。未作答（或模考中）点整行即选该项；作答后锁定，标出对错（朱砂圈错、青瓷勾对），选项里的英文单词可点查词。
 * qidSalt 决定每道题用哪一种手绘圈/勾。
 */
@Composable
internal fun QuestionBody(
    options: List<Option>, answerKey: String, chosen: String, scale: Float,
    qidSalt: Int, wordClick: ((String) -> Unit)?, mockDoing: Boolean, onPick: (String) -> Unit,
) {
    // During a mock exam this stays false even after a choice, so options remain tappable and the
    // choice can change; an empty chosen also means not answered.
    val answered = chosen.isNotEmpty() && !mockDoing
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        options.forEachIndexed { i, opt ->
            val isKey = opt.name.equals(answerKey.trim(), ignoreCase = true)
            // Example with answerKey "B" and chosen "C" outside a mock: option B becomes ANSWER, C
            // becomes WRONG and the rest stay IDLE; with chosen "B", B becomes RIGHT. In a mock
            // only the chosen option is PICKED, and correctness is not shown.
            val state = when {
                mockDoing -> if (opt.name == chosen) OptState.PICKED else OptState.IDLE
                !answered -> OptState.IDLE
                isKey -> if (opt.name == chosen) OptState.RIGHT else OptState.ANSWER
                opt.name == chosen -> OptState.WRONG
                else -> OptState.IDLE
            }
            val shape = RoundedCornerShape(12.dp)
            // RIGHT and ANSWER get the same fill and the same check glyph, so this function draws
            // them identically.
            val bg = when (state) {
                OptState.RIGHT, OptState.ANSWER -> Modifier.background(QuizColors.rightBg, shape)
                OptState.WRONG -> Modifier.background(QuizColors.wrongBg, shape)
                OptState.PICKED -> Modifier.background(QuizColors.brandGoldDeep.copy(alpha = 0.18f), shape)
                OptState.IDLE -> Modifier.background(MaterialTheme.colorScheme.surface, shape)
            }
            // clip comes before the background and clickable, so both the fill and the press
            // ripple follow the rounded corners; the disabled clickable keeps onPick from firing a
            // second time after answering.
            Row(
                Modifier.fillMaxWidth().clip(shape).then(bg).clickable(enabled = !answered) { onPick(opt.name) }.padding(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(Modifier.size(30.dp), contentAlignment = Alignment.Center) {
                    Text(opt.name, fontWeight = FontWeight.Bold, color = if (state == OptState.IDLE) MaterialTheme.colorScheme.primary
                        else if (state == OptState.WRONG) QuizColors.wrong else if (state == OptState.PICKED) QuizColors.brandGoldDeep else QuizColors.right)
                    // The glyph index depends on both the question's salt and the option's
                    // position, and both stay the same across recompositions, so each mark keeps
                    // the same drawing.
                    if (state == OptState.WRONG) CinnabarCircle(Modifier.size(30.dp), index = qidSalt + i)
                    if (state == OptState.RIGHT || state == OptState.ANSWER) CeladonCheck(Modifier.size(30.dp), index = qidSalt + i)
                }
                Column(Modifier.weight(1f).padding(start = 10.dp)) {
                    // The base 15sp font and 22sp line height are scaled, so scale 1.2 gives 18sp
                    // and 26.4sp; word taps are only enabled after answering.
                    WordText(Rich.plain(opt.text), (15f * scale).sp, (22f * scale).sp, MaterialTheme.colorScheme.onSurface,
                        onWordClick = if (answered) wordClick else null)
                    // The translation appears only after answering, and only when it is not blank.
                    if (answered) opt.translation?.takeIf { it.isNotBlank() }?.let {
                        Text(Rich.plain(it), fontSize = (12f * scale).sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                    // Images pulled from the option text are shown below it whether or not the
                    // question has been answered.
                    Rich.images(opt.text).forEach { QImage(it, Modifier.fillMaxWidth().padding(top = 6.dp)) }
                }
            }
        }
    }
}
