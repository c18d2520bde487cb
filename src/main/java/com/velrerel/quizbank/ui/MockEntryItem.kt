/*
 * Draws the mock-exam entry banner and gates its tap behind requireVip. The item wrapper hands the
 * bank-bound open action to requireVip; MockEntryCard fills a fixed title and description into the
 * private EntryBanner, which lays out an icon, two text lines and a chevron on secondary-container
 * colors.
 */
package com.velrerel.quizbank.ui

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
import androidx.compose.runtime.remember

@Composable
internal fun LazyItemScope.MockEntryItem(
    onOpenMock: (String) -> Unit,
    bankId: String,
    requireVip: (() -> Unit) -> Unit,
) {
  // The open action is passed to requireVip, not called, so whether the mock opens is up to
  // requireVip; the lambda is rebuilt when onOpenMock or bankId changes.
  val onClick = remember(onOpenMock, bankId) { { requireVip { onOpenMock(bankId) } } }
  MockEntryCard(onClick = onClick)
}

/** 模拟考试入口（VIP） */
@Composable
fun MockEntryCard(onClick: () -> Unit) {
    EntryBanner(QhIcons.Timer, "模拟考试", "按考纲抽题 · 限时作答 · 自动交卷", onClick)
}

@Composable
private fun EntryBanner(icon: Int, title: String, desc: String, onClick: () -> Unit) {
    Card(Modifier.fillMaxWidth().clickable(onClick = onClick), RoundedCornerShape(14.dp),
        CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.secondaryContainer)) {
        Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            QhIcon(icon, IconSize.Large, MaterialTheme.colorScheme.onSecondaryContainer)
            // Weight 1f gives the text the spare width, pushing the chevron to the end; the start
            // padding separates it from the large icon.
            Column(Modifier.weight(1f).padding(start = 12.dp)) {
                Text(title, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium,
                    color = MaterialTheme.colorScheme.onSecondaryContainer)
                Text(desc, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSecondaryContainer)
            }
            QhIcon(QhIcons.Chevron, tint = MaterialTheme.colorScheme.onSecondaryContainer)
        }
    }
}
