package com.velrerel.quizbank.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.EaseOut
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velrerel.quizbank.data.Question
import com.velrerel.quizbank.data.Rich
import com.velrerel.quizbank.domain.JudgementLine
import com.velrerel.quizbank.ui.components.cinnabar
import com.velrerel.quizbank.ui.components.cinnabarCirclePaths
import com.velrerel.quizbank.ui.components.celadon
import com.velrerel.quizbank.ui.components.celadonCheckPaths
import com.velrerel.quizbank.ui.components.strokeCheck
import com.velrerel.quizbank.ui.components.strokeMark
import com.velrerel.quizbank.ui.theme.QuizColors

// The answer area: the judgement line, the scrollable question and its options,
// the progress rope, and the next-question button. Swiping left after answering
// moves on to the next question.
@Composable
private fun AnswerArea(
    q: Question?, index: Int, total: Int, line: JudgementLine, progress: Int, marks: List<Boolean>,
    chosen: String?, onChoose: (String) -> Unit, onNext: () -> Unit,
) {
    // The drag handler below restarts only when the question id changes, so it reads the current
    // answer and callback through these states; a captured plain value would keep the null answer
    // from before the choice and never allow the swipe.
    val chosenState = rememberUpdatedState(chosen)
    val nextState = rememberUpdatedState(onNext)
    Column(Modifier.fillMaxSize()) {
        JudgeVerse(line)
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState())
                .pointerInput(q?.id) {
                    // Horizontal movement in pixels for one gesture, negative for leftward; it is
                    // reset at drag end so the next gesture starts from zero.
                    var dragX = 0f
                    detectHorizontalDragGestures(
                        onDragEnd = {
                            if (chosenState.value != null && dragX < -150f) nextState.value()
                            dragX = 0f
                        },
                        onHorizontalDrag = { change, drag -> change.consume(); dragX += drag },
                    )
                }.padding(horizontal = 20.dp),
        ) {
            if (q != null) {
                Text(
                    Rich.plain(q.content), color = getInk(), fontSize = 16.sp, lineHeight = 26.sp,
                    modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
                )
                Rich.images(q.content).forEach { u -> Spacer(Modifier.height(10.dp)); QImage(u) }
                Column(Modifier.padding(top = 14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    q.options.forEachIndexed { optIndex, opt ->
                        val answered = chosen != null
                        val isAns = opt.name == q.answerKey
                        val isMine = opt.name == chosen
                        val wr = answered && isMine && !isAns
                        // Once any option is chosen, the correct option is marked right even if it
                        // was not picked; only the picked option can be marked wrong.
                        val rt = answered && isAns
                        val tag = when { rt -> QuizColors.right; wr -> QuizColors.wrong; else -> getGold() }
                        val shape = RoundedCornerShape(14.dp)
                        val bg = when {
                            rt -> Modifier.background(QuizColors.rightBg, shape)
                            wr -> Modifier.background(QuizColors.wrongBg, shape)
                            else -> Modifier.background(getGold().copy(alpha = 0.08f), shape)
                        }
                        // Keyed by question and option so a new question starts with undrawn
                        // marks.
                        val wrongAnim = remember(q.id, opt.name) { Animatable(0f) }
                        val rightAnim = remember(q.id, opt.name) { Animatable(0f) }
                        // Keyed on wr and rt so the stroke replays when the answer changes;
                        // snapTo(0f) restarts it from the beginning instead of resuming a finished
                        // one.
                        LaunchedEffect(q.id, opt.name, wr, rt) {
                            if (wr) { wrongAnim.snapTo(0f); wrongAnim.animateTo(1f, tween(500, easing = EaseOut)) }
                            else if (rt) { rightAnim.snapTo(0f); rightAnim.animateTo(1f, tween(260, easing = EaseOut)) }
                        }
                        val wrongProgress = wrongAnim.value
                        val rightProgress = rightAnim.value
                        // The outline is shown only before answering; afterwards the fill colour
                        // alone separates the options.
                        val cardModifier = Modifier.fillMaxWidth().then(bg).then(
                            if (answered) Modifier else Modifier.border(1.dp, getGoldFaint(), shape)
                        )
                        // The progress values are keys, so the lambda is rebuilt on every
                        // animation frame and the stroke is redrawn at its current length.
                        val drawCard: DrawScope.() -> Unit = remember(wr, rt, q, optIndex, wrongProgress, rightProgress) {
                            {
                                if (wr) strokeMark(
                                    paths = cinnabarCirclePaths[Math.floorMod(q.id.hashCode() + optIndex, cinnabarCirclePaths.size)],
                                    size = 44.dp.toPx(), inset = 25.dp.toPx(), cy = size.height / 2f,
                                    color = cinnabar, widthPx = 1.6.dp.toPx(), progress = wrongProgress
                                )
                                else if (rt) strokeCheck(
                                    paths = celadonCheckPaths[Math.floorMod(q.id.hashCode() + optIndex, celadonCheckPaths.size)],
                                    size = 44.dp.toPx(), w = size.width - 28.dp.toPx(), h = size.height - 28.dp.toPx(),
                                    color = celadon, widthPx = 1.5.dp.toPx(), progress = rightProgress
                                )
                            }
                        }
                        // Remembered per callback and option so the click handler is not rebuilt
                        // on every recomposition.
                        val answerClick = remember(onChoose, opt) { { onChoose(opt.name) } }
                        Row(
                            cardModifier.drawBehind(drawCard)
                                .clickable(onClick = answerClick)
                                .padding(12.dp), verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // After answering, the badge takes the right or wrong tint only for
                            // the correct and the chosen option.
                            val dot = if (answered && (isAns || isMine)) tag.copy(alpha = 0.18f) else getGold().copy(alpha = 0.12f)
                            Box(Modifier.size(26.dp).clip(CircleShape).background(dot),
                                contentAlignment = Alignment.Center) {
                                Text(opt.name, color = tag, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                            }
                            Column(Modifier.weight(1f).padding(start = 10.dp)) {
                                Text(Rich.plain(opt.text), color = getInk(), fontSize = 15.sp, lineHeight = 22.sp)
                                Rich.images(opt.text).forEach { u -> Spacer(Modifier.height(6.dp)); QImage(u) }
                            }
                        }
                    }
                }
                Spacer(Modifier.height(18.dp))
                RopeProgress(marks, 200.dp, progress)
                Spacer(Modifier.height(10.dp))
            } else {
                Text("暂无可用题目", color = getInkDim(), modifier = Modifier.fillMaxWidth().padding(top = 20.dp),
                    textAlign = TextAlign.Center)
            }
        }
        if (chosen != null) {
            // From the last index on, the button shows the end label instead of the next-question
            // label.
            val label = if (index >= total - 1) "见底" else "下一题"
            FullWidthButton(label, onNext)
        }
    }
}
