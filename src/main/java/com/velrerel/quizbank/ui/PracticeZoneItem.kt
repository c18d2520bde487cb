/*
 * Lays out the bank page's practice zone as a column of ZoneTile rows: a whole-bank tile, one tile
 * per catalog item, and an exam-history tile. PracticeZoneItem forwards its arguments unchanged to
 * PracticeZone. Items whose name is in SUB_ITEMS open a sub-list through onOpenSub; every other
 * item, and the whole-bank tile, call onStart with "item" third and the item id second and fourth.
 */
package com.velrerel.quizbank.ui

import android.content.Context

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.Composable

import com.velrerel.quizbank.data.CatItem
import com.velrerel.quizbank.data.Catalog
import com.velrerel.quizbank.data.Progress

@Composable
internal fun LazyItemScope.PracticeZoneItem(
    c: Catalog,
    allBank: CatItem,
    onStart: (String, String, String, String) -> Unit,
    onOpenSub: (String, String) -> Unit,
    onOpenMockHistory: (String) -> Unit,
    requireVip: (() -> Unit) -> Unit,
    ctx: Context,
) {
  PracticeZone(
    c = c,
    allBank = allBank,
    onStart = onStart,
    onOpenSub = onOpenSub,
    onOpenMockHistory = onOpenMockHistory,
    requireVip = requireVip,
    ctx = ctx,
  )
}

// 这三类练习项先进子列表（SubScreen）选章/卷/知识点
private val SUB_ITEMS = setOf("章节练习", "套卷练习", "知识点练习")

/** 练习区：整库顺序练习 + 目录练习项（章节/密卷/知识点进子列表，其余直接开练）+ 考试记录 */
@Composable
fun PracticeZone(
    c: Catalog,
    allBank: CatItem,
    onStart: (String, String, String, String) -> Unit,
    onOpenSub: (String, String) -> Unit,
    onOpenMockHistory: (String) -> Unit,
    requireVip: (() -> Unit) -> Unit,
    ctx: Context,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Shows the Progress done count over the bank's questionNum, e.g. "12 / 300 题".
        ZoneTile(QhIcons.BookOpen, allBank.itemTitle, "${Progress.bankStat(c.bankId).done} / ${allBank.questionNum} 题") {
            onStart(c.bankId, allBank.itemId, "item", allBank.itemId)
        }
        // Top, center and bottom items are merged and ordered by orderNum alone; the sort is
        // stable, so ties keep the top, center, bottom order.
        for (ci in (c.top + c.center + c.bottom).sortedBy { it.orderNum }) {
            // The "套卷练习" item always shows as "真题密卷"; others use their title, or their name when
            // the title is blank.
            val title = if (ci.itemName == "套卷练习") "真题密卷" else ci.itemTitle.ifBlank { ci.itemName }
            // No question count is shown when questionNum is zero or less.
            ZoneTile(QhIcons.Layers, title, if (ci.questionNum > 0) "${ci.questionNum} 题" else "") {
                // Routing checks itemName, not the displayed title, so the renamed paper item
                // still opens the sub-list.
                if (ci.itemName in SUB_ITEMS) onOpenSub(c.bankId, ci.itemId) else onStart(c.bankId, ci.itemId, "item", ci.itemId)
            }
        }
        ZoneTile(QhIcons.Calendar, "考试记录", "历次模拟考试成绩") { onOpenMockHistory(c.bankId) }
    }
}

/** 题库页的一行入口：图标、标题、右侧小字 */
@Composable
internal fun ZoneTile(icon: Int, title: String, sub: String, onClick: () -> Unit) {
    Card(Modifier.fillMaxWidth().clickable(onClick = onClick), RoundedCornerShape(12.dp),
        CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)) {
        Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            QhIcon(icon, tint = MaterialTheme.colorScheme.primary)
            // Weight 1f gives the title the spare width so the small right-hand text sits at the
            // card's end.
            Text(title, Modifier.weight(1f).padding(start = 12.dp), fontWeight = FontWeight.SemiBold)
            Text(sub, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
        }
    }
}
