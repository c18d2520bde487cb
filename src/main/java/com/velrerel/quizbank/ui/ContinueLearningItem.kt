/*
 * Builds the "continue learning" item from the last practiced progress row. It looks up that row's
 * bank and shows a card with the bank's names, its done count and its question count. Tapping the
 * card resumes the quiz.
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
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.velrerel.quizbank.data.BankInfo
import com.velrerel.quizbank.data.Progress
import com.velrerel.quizbank.data.Repo
import com.velrerel.quizbank.data.Stat
import com.velrerel.quizbank.data.db.ProgressRow

/**
 * When no row exists, or Repo.bank returns null for its bankId, nothing is emitted, not even the
 * spacer.
 */
internal fun continueLearningItem(
    onStartQuiz: (String, String) -> Unit,
): @Composable LazyItemScope.() -> Unit = {
    val lastPracticed: ProgressRow? = Progress.lastPracticed()
    val bank: BankInfo? = if (lastPracticed != null) Repo.bank(lastPracticed.bankId) else null
    // Only shown when the last practiced bank is still available.
    if (lastPracticed != null && bank != null) {
        // The done count is bank-wide, not limited to the last item; for example, done 12 and
        // questionCount 40 are passed to the card as they are.
        val bankStat: Stat = Progress.bankStat(lastPracticed.bankId)
        val courseName = bank.courseName
        val bankName = bank.bankName
        val done = bankStat.done
        val questionCount = bank.questionCount
        // Values are read once per composition and passed as plain values, so the card only
        // updates on recomposition.
        ContinueLearningCard(courseName, bankName, done, questionCount, {
            // bankId and itemId come from the same progress row, so the quiz resumes at the item
            // last practiced.
            onStartQuiz(lastPracticed.bankId, lastPracticed.itemId)
        })
        Spacer(Modifier.height(8.dp))
    }
}

/** 继续学习卡：上次练的题库与整库进度 */
@Composable
fun ContinueLearningCard(courseName: String, bankName: String, done: Int, questionCount: Int, onClick: () -> Unit) {
    Card(Modifier.fillMaxWidth().clickable(onClick = onClick), RoundedCornerShape(14.dp),
        CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer)) {
        Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("继续学习 · $courseName", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelMedium)
                Text(bankName, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
                Text("已做 $done / $questionCount", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
            QhIcon(QhIcons.Chevron)
        }
    }
}
