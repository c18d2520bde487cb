/*
 * Wraps the discussion box for one quiz unit as a ColumnScope extension, so a Card's column can
 * render it by calling Content() inside a run block.
 */
package com.velrerel.quizbank.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * 讨论卡片内容
 * - 在 Card 的 ColumnScope 中显示讨论区；
 */
internal class DiscussBoxCardContent(
    private val bankId: String,
    private val unit: QuizUnit,
    private val onNeedLogin: () -> Unit,
    private val onOpenProfile: () -> Unit
) {
    @Composable
    fun ColumnScope.Content() {
        // Only the unit's qid is passed down, and the fixed 14 dp padding insets the box from the
        // card edge.
        DiscussBox(
            bankId = bankId,
            qid = unit.qid,
            modifier = Modifier.padding(14.dp),
            onNeedLogin = onNeedLogin,
            onOpenProfile = onOpenProfile
        )
    }
}
