/*
 * Shows the landing page for one gold question bank, looked up by a key. The definition supplies
 * the title and intro, and the repository supplies the bank itself. If either lookup fails, the
 * page still renders with a fallback title and empty intro, and the card reports that the bank is
 * unavailable instead of offering a start button. goldScreen connects this to navigation: it reads
 * the key from the current back-stack entry and maps back and open actions to popping and to the
 * bank route.
 */
package com.velrerel.quizbank.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.velrerel.quizbank.data.GoldBanks
import com.velrerel.quizbank.data.Progress
import com.velrerel.quizbank.data.Repo
import androidx.navigation.NavHostController
import com.velrerel.quizbank.currentEntry

@Composable
fun GoldBankScreen(key: String, onBack: () -> Unit, onOpenBank: (String) -> Unit) {
    // Null when the key matches no definition; everything below reads def through safe calls, so
    // an unknown key still renders a page.
    val def = GoldBanks.of(key)
    // The gold bank opens like any other bank once its index entry exists.
    val bank = def?.let { Repo.bank(it.bankId) }
    Scaffold(
        topBar = { QuizTopBar(def?.bankName ?: "黄金1000", onBack = onBack) },
        containerColor = MaterialTheme.colorScheme.background,
    ) { pad ->
        Box(Modifier
            .fillMaxSize()
            .padding(pad), contentAlignment = Alignment.Center) {
            Column(
                Modifier.padding(horizontal = 24.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                QhIcon(QhIcons.Crown, size = 52.dp)
                Text("启航精选黄金1000题",
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleMedium,
                    modifier = Modifier.padding(top = 10.dp))
                Text(def?.intro ?: "",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.padding(top = 6.dp))
                Card(
                    modifier = Modifier.padding(top = 24.dp),
                    shape = RoundedCornerShape(14.dp),
                    colors = CardDefaults.cardColors(MaterialTheme.colorScheme.surface),
                ) {
                    Column(Modifier.padding(20.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        // bank is null both when def is missing and when Repo has no bank for its
                        // id, so both cases show the same unavailable message.
                        if (bank == null) {
                            Text("该科黄金题库暂未上线", color = MaterialTheme.colorScheme.onSurfaceVariant)
                        } else {
                            // The done count is read from Progress on each composition, keyed by
                            // the same bankId that the button passes on.
                            Text("${bank.courseName} · ${bank.questionCount} 题 · 已做 ${Progress.bankStat(bank.bankId).done}",
                                style = MaterialTheme.typography.bodyMedium)
                            Button(onClick = { onOpenBank(bank.bankId) }, Modifier.padding(top = 12.dp)) { Text("开始刷题") }
                        }
                    }
                }
            }
        }
    }
}

@Composable
internal fun goldScreen(nav: NavHostController) {
    // A missing key argument becomes an empty string and goes through the same lookup as an
    // unknown key; opening a bank navigates to "bank/" followed by its id.
    GoldBankScreen(currentEntry().arguments?.getString("key").orEmpty(), { nav.popBackStack() }) { nav.navigate("bank/$it") }
}
