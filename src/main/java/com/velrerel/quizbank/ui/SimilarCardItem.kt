/*
 * Shows questions related to the current one in a card, each clickable to open it. SimilarCardItem
 * adapts a quiz unit to the lazy-list scope and delegates to SimilarCard with the unit's qid.
 * SimilarCard keeps the list in state keyed by bank and question, fills it through similarCardLoad
 * in an effect, and draws nothing while the list is empty.
 */
package com.velrerel.quizbank.ui

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.velrerel.quizbank.data.Question

/**
 * 相似题目展示卡片
 * - 内部不包裹 item，直接由外层 items/ item 调用
 */
internal class SimilarCardItem(
    private val ctx: Context,
    private val bankId: String,
    private val unit: QuizUnit,
    private val onOpenQuestion: (String, String) -> Unit
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        SimilarCard(ctx, bankId, unit.qid, onOpenQuestion)
    }
}

/** 相似题：同知识点的 3 道题，点一道去做。 */
@Composable
internal fun SimilarCard(ctx: Context, bankId: String, questionId: String, onOpenQuestion: (String, String) -> Unit) {
    // Keying remember on both ids resets the list to empty when either changes, so results for the
    // previous question are dropped.
    val sims = remember(bankId, questionId) { mutableStateOf<List<Question>>(emptyList()) }
    LaunchedEffect(bankId, questionId) { similarCardLoad(ctx, bankId, questionId, sims) }
    // Before loading finishes, the list is still empty, so no card appears.
    if (sims.value.isEmpty()) return
    Card(Modifier.fillMaxWidth(), RoundedCornerShape(12.dp), CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)) {
        Text("相似题", style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.primary,
            modifier = Modifier.padding(start = 10.dp, top = 10.dp))
        // A click passes the bank id together with the tapped question's id.
        for (q in sims.value) Column(Modifier.fillMaxWidth().clickable { onOpenQuestion(bankId, q.id) }) { SimilarCardItemContent(q) }
    }
}
