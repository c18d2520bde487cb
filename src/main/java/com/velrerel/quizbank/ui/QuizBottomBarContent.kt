/*
 * Draws the bottom bar of a quiz screen: a previous button, a star toggle, a feedback flag, an
 * optional discussion chip and a main next-or-submit button. All state arrives as MutableState
 * holders owned outside this composable. Clicks write to them: index changes through gotoQuestion,
 * starred through Progress.toggleStar, and the dialog flags are simply set to true. In mock mode,
 * on the final question and when not reviewing, the main button hands the mock answers to
 * requestSubmit instead of advancing. Its colour and label come from doneCount against units.size
 * and from the celebrate flag.
 */
package com.velrerel.quizbank.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.velrerel.quizbank.api.Configs
import com.velrerel.quizbank.data.Progress
import com.velrerel.quizbank.data.Question
import com.velrerel.quizbank.data.ToastUtil
import com.velrerel.quizbank.ui.components.Sparkles
import com.velrerel.quizbank.ui.theme.QuizColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds no state of its own, so every visible change depends on the passed holders being read
 * elsewhere during recomposition.
 */
@Composable
internal fun QuizBottomBarContent(
    units: List<QuizUnit>,
    bankId: String,
    key: String,
    starred: MutableState<Boolean>,
    question: Question,
    context: android.content.Context,
    scope: CoroutineScope,
    starScale: Animatable<Float, AnimationVector1D>,
    starRot: Animatable<Float, AnimationVector1D>,
    showFeedback: MutableState<Boolean>,
    showDiscuss: MutableState<Boolean>,
    mock: Boolean,
    doneCount: Int,
    index: MutableState<Int>,
    tick: MutableState<Int>,
    starSparkle: MutableState<Boolean>,
    reviewing: MutableState<Boolean>,
    itemId: String,
    courseName: String,
    src: String,
    srcId: String,
    celebrate: MutableState<Boolean>,
    confirmStep: MutableState<Int>,
    mockResult: MutableState<Map<String, Boolean>>,
    startTs: MutableState<Long>,
    showResult: MutableState<Boolean>,
    mockChosen: MutableState<Map<String, String>>,
    title: MutableState<String>,
    fullSparkle: MutableState<Boolean>,
) {
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 10.dp, vertical = 6.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // The button is disabled at index 0, so gotoQuestion never receives -1 from
                            // here.
                            OutlinedButton(
                                onClick = { gotoQuestion(units, bankId, key, index, index.value - 1) },
                                enabled = index.value > 0,
                            ) { Text("上一题") }
                            // This spacer and the one after the tool icons both have weight 1f, so
                            // they split the free width equally and keep the icons centred between
                            // the two buttons.
                            Spacer(Modifier.weight(1f))
                            // 快捷工具：收藏、纠错、研讨
                            IconButton(onClick = {
                                starred.value = Progress.toggleStar(bankId, question.id)
                                tick.value++
                                ToastUtil.show(context, if (starred.value) "已收藏" else "已取消收藏")
                                if (starred.value) {
                                    // The sparkle flag is raised only when starring, not when
                                    // unstarring; StarButton receives a setter so it can lower the
                                    // flag again.
                                    starSparkle.value = true
                                    // Animating an Animatable suspends, and onClick is not a
                                    // suspend context, so the animation runs in a coroutine on the
                                    // passed scope.
                                    scope.launch { animateStar(starScale, starRot) }
                                }
                            }) {
                                StarButton(starScale, starRot, starred.value, starSparkle.value) { starSparkle.value = it }
                            }
                            // This only raises the flag; the feedback UI appears wherever
                            // showFeedback is observed.
                            IconButton(onClick = { showFeedback.value = true }) {
                                Icon(Icons.Filled.Flag, contentDescription = "纠错")
                            }
                            // 研讨：题库开关关了就不显示
                            if (Configs.repo.flag("discussEnabled")) {
                                // Modifier order matters here: clip comes before background so the
                                // tint takes the pill shape. RoundedCornerShape(50) means 50
                                // percent corners, giving fully round ends. The padding after
                                // clickable keeps that inner area inside the tap target.
                                Box(
                                    Modifier
                                        .padding(start = 2.dp)
                                        .clip(RoundedCornerShape(50))
                                        .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.12f))
                                        .clickable { showDiscuss.value = true }
                                        .padding(horizontal = 11.dp, vertical = 5.dp)
                                ) { Text("研讨", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.Medium) }
                            }
                            Spacer(Modifier.weight(1f))
                            // Example: with 10 units, mock true, reviewing false and index 9,
                            // isLast is true and the button submits; if reviewing is true, isLast
                            // is false instead.
                            val isLast = mock && !reviewing.value && index.value == units.size - 1
                            // With an empty unit list, units.size - 1 is -1, so both tests fail at
                            // index 0 and the main button stays disabled.
                            val canNext = index.value < units.size - 1 || isLast
                            // The isNotEmpty check is needed because doneCount >= 0 would
                            // otherwise count an empty bank as complete.
                            val canSubmit = units.isNotEmpty() && doneCount >= units.size
                            // The Box stacks the button and the sparkle overlay at the same
                            // centre.
                            Box(contentAlignment = Alignment.Center) {
                                Button(
                                    onClick = {
                                        if (isLast) {
                                            // Passes the mock state, chosen answers, timing and
                                            // result flags to requestSubmit rather than moving the
                                            // index.
                                            requestSubmit(
                                                confirmStep, units, mockResult, bankId, courseName, src, srcId,
                                                startTs, showResult, reviewing, mockChosen, itemId, title,
                                            )
                                        } else {
                                            // This branch runs only when canNext holds and isLast
                                            // does not, so index + 1 is at most units.size - 1.
                                            gotoQuestion(units, bankId, key, index, index.value + 1)
                                        }
                                    },
                                    enabled = canNext,
                                    contentPadding = PaddingValues(horizontal = 14.dp, vertical = 8.dp),
                                    colors = ButtonDefaults.buttonColors(
                                        containerColor = when {
                                            // canSubmit is checked before celebrate for colour,
                                            // but the label checks celebrate first, so a finished
                                            // bank with celebrate set shows the gold colour with
                                            // the correct-answer label.
                                            canSubmit -> QuizColors.brandGoldDeep
                                            celebrate.value -> QuizColors.right
                                            else -> MaterialTheme.colorScheme.primary
                                        },
                                        contentColor = if (canSubmit) Color(0xFF2A1B00) else Color.White,
                                    ),
                                ) {
                                    // The label priority is submit on the last mock question, then
                                    // the correct-answer label, then the completion count, then
                                    // next.
                                    Text(
                                        when {
                                            isLast -> "提交"
                                            celebrate.value -> "答对了"
                                            // Example: doneCount 10 with 10 units gives "已完成
                                            // 10/10".
                                            canSubmit -> "已完成 $doneCount/${units.size}"
                                            else -> "下一题"
                                        },
                                        fontWeight = FontWeight.SemiBold,
                                    )
                                }
                                // The sparkles share the Box with the button and are centred on
                                // it. onFinished clears the flag so the burst can trigger again.
                                Sparkles(fullSparkle.value, Modifier.size(92.dp), count = 18, onFinished = { fullSparkle.value = false })
                            }
                        }
}
