/*
 * Renders one quiz unit's discussion area as a lazy-list entry. Invoking the object inside an
 * outer item block draws a full-width, surface-coloured card and fills it with
 * DiscussBoxCardContent. The bank id, unit and both callbacks are forwarded unchanged.
 */
package com.velrerel.quizbank.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * 讨论卡片展示
 * - 内部不包裹 item，直接由外层 items/ item 调用
 */
internal class DiscussCardItem(
    private val bankId: String,
    private val unit: QuizUnit,
    private val onNeedLogin: () -> Unit,
    private val onOpenProfile: () -> Unit
) {
    /**
     * Because invoke is a LazyItemScope extension, it can only be called from inside an item or
     * items lambda, and it adds no list item of its own.
     */
    @Composable
    operator fun LazyItemScope.invoke() {
        Card(
            modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
            shape = RoundedCornerShape(12.dp),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
        ) {
            // A new DiscussBoxCardContent is built on each recomposition, and run makes it the
            // receiver so its ColumnScope extension Content() resolves inside the Card's column.
            DiscussBoxCardContent(
                bankId = bankId, unit = unit,
                onNeedLogin = onNeedLogin,
                onOpenProfile = onOpenProfile
            ).run { Content() }
        }
    }
}
