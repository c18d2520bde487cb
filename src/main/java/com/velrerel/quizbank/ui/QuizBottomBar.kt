/*
 * Wraps the quiz screen's bottom bar in a Material 3 Surface and forwards every argument to
 * QuizBottomBarContent. The MutableState parameters are passed as the holders themselves, not
 * their values. Any write made through them, such as to index, tick, celebrate, confirmStep,
 * mockResult, mockChosen or startTs, therefore reaches the screen that owns those states. The star
 * Animatables and the coroutine scope are forwarded the same way.
 */
package com.velrerel.quizbank.ui

import android.content.Context
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import com.velrerel.quizbank.data.Question
import kotlinx.coroutines.CoroutineScope

/**
 * QuizScreen 的底栏表面包装
 */
@Composable
internal fun QuizBottomBar(
    units: List<QuizUnit>,
    bankId: String,
    key: String,
    starred: MutableState<Boolean>,
    q: Question,
    ctx: Context,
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
    // The 3dp tonal elevation tints the bottom bar background as a Material 3 surface.
    Surface(tonalElevation = 3.dp) {
        // The arguments are named to match the content's parameters. Here q becomes question and
        // ctx becomes context. Adding a parameter means changing this signature, this call and the
        // content's signature together.
        QuizBottomBarContent(
            units = units,
            bankId = bankId,
            key = key,
            starred = starred,
            question = q,
            context = ctx,
            scope = scope,
            starScale = starScale,
            starRot = starRot,
            showFeedback = showFeedback,
            showDiscuss = showDiscuss,
            mock = mock,
            doneCount = doneCount,
            index = index,
            tick = tick,
            starSparkle = starSparkle,
            reviewing = reviewing,
            itemId = itemId,
            courseName = courseName,
            src = src,
            srcId = srcId,
            celebrate = celebrate,
            confirmStep = confirmStep,
            mockResult = mockResult,
            startTs = startTs,
            showResult = showResult,
            mockChosen = mockChosen,
            title = title,
            fullSparkle = fullSparkle,
        )
    }
}
