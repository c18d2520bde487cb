package com.velrerel.quizbank.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * 相似题目展示卡片
 * - 内部不包裹 item，直接由外层 items/ item 调用
 */
class SimilarCardItem(
    private val ctx: Context,
    private val bankId: String,
    private val unit: QuizUnit,
    private val onOpenQuestion: (String, String) -> Unit
) {
    /**
     * The LazyItemScope receiver means this can only be called inside an outer item or items
     * block. Only unit.qid is passed on.
     */
    @Composable
    operator fun LazyItemScope.invoke() {
        SimilarCard(ctx, bankId, unit.qid, onOpenQuestion)
    }
}
