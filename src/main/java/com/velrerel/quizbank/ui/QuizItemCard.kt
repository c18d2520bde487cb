/*
 * Puts a MaterialCard in a lazy list item. It passes only whether an answer exists (curAns is not
 * null), not the answer itself.
 */
package com.velrerel.quizbank.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.velrerel.quizbank.data.Ans
import com.velrerel.quizbank.data.Question

/**
 * LazyColumn 项卡片包装
 */
@Composable
internal fun LazyItemScope.QuizItemCard(
    q: Question,
    scale: Float,
    curAns: Ans?,
    wordClick: ((String) -> Unit)?,
) {
    MaterialCard(q, scale, curAns != null, wordClick)
}
