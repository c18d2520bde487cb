/*
 * Renders one lazy-list row holding two entry cards side by side, showing the wrong-answer count
 * and the starred count. A tap on either card calls onOpenPick with the key "wrong" or "star".
 */
package com.velrerel.quizbank.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class MineStatsRowItem(
    private val wrongTotal: Int,
    private val onOpenPick: (String) -> Unit,
    private val stars: Int
) {
    @Composable
    fun LazyItemScope.invoke() {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = androidx.compose.ui.Alignment.Top) {
            // Equal weights split the width left after the 10 dp gap evenly, so a 330 dp row gives
            // each card 160 dp.
            EntryCard("错题本", "$wrongTotal 道", Modifier.weight(1f)) { onOpenPick("wrong") }
            EntryCard("收藏夹", "$stars 道", Modifier.weight(1f)) { onOpenPick("star") }
        }
    }
}
