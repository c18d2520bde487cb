/*
 * Builds the rows that list one subject's banks. bankItem returns content for each index of a lazy
 * list: it renders SubjectBranchRow for items[index] and then a 6dp gap. A click on a row passes
 * that bank's bankId to onOpenBank. SubjectScreen supplies the bank list, and it must pass the
 * list's own size as the item count.
 */
package com.velrerel.quizbank.ui

import androidx.compose.foundation.clickable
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import com.velrerel.quizbank.data.Progress
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.velrerel.quizbank.data.BankInfo

/**
 * The returned lambda indexes into the items captured here, so the index must stay below
 * items.size.
 */
internal fun bankItem(
    items: List<BankInfo>,
    onOpenBank: (String) -> Unit,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
                    val b = items[index]
                    SubjectBranchRow(
                        bank = b,
                        onClick = { onOpenBank(b.bankId) },
                    )
                    Spacer(Modifier.height(6.dp))
}

/** 科目下的题库分支行：缩进，题库名 + 题数 + 已做 */
@Composable
fun SubjectBranchRow(bank: BankInfo, onClick: () -> Unit) {
    // The 24dp start padding indents the bank row under its subject row. Clicks register anywhere
    // on the card.
    Card(Modifier.fillMaxWidth().padding(start = 24.dp).clickable(onClick = onClick), RoundedCornerShape(10.dp),
        CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)) {
        Row(Modifier.padding(horizontal = 12.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the name all the width left over after the count. A long name is
            // cut to one line ending in an ellipsis.
            Text(bank.bankName, Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The done count comes from Progress.bankStat for this bankId, and the total comes
            // from questionCount. For example, 12 done of 50 shows as "12 / 50".
            Text("${Progress.bankStat(bank.bankId).done} / ${bank.questionCount}",
                color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
        }
    }
}
