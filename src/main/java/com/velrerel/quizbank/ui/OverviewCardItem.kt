/*
 * Shows a bank's total questions, done count and correct rate side by side in a primary-container
 * card. The item wrapper forwards straight to OverviewCard, which formats each figure as text and
 * passes value and label to OverviewNum for a bold value above a small label.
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

import com.velrerel.quizbank.data.Stat

@Composable
internal fun LazyItemScope.OverviewCardItem(
    total: Int,
    stat: Stat?,
) {
  OverviewCard(total = total, stat = stat)
}

/** 题库概览：总题数、已做、正确率 */
@Composable
fun OverviewCard(total: Int, stat: Stat?) {
    Card(Modifier.fillMaxWidth(), RoundedCornerShape(14.dp),
        CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer)) {
        // SpaceEvenly spreads the three figures evenly across the full width.
        Row(Modifier.fillMaxWidth().padding(vertical = 16.dp), horizontalArrangement = Arrangement.SpaceEvenly) {
            OverviewNum("$total", "总题数")
            // A missing stat counts as zero done.
            OverviewNum("${stat?.done ?: 0}", "已做")
            // A dash stands in when there is no stat or nothing has been graded; otherwise rate is
            // scaled by 100 and truncated, so 0.876 shows as 87%.
            OverviewNum(if (stat == null || stat.graded == 0) "—" else "${(stat.rate * 100).toInt()}%", "正确率")
        }
    }
}

@Composable
private fun OverviewNum(value: String, label: String) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(value, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge,
            color = MaterialTheme.colorScheme.onPrimaryContainer)
        Text(label, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onPrimaryContainer)
    }
}
