/*
 * Draws a subject page and the subject header rows that expand and collapse. subjectItem renders
 * SubjectRow and flips the subject's entry in the shared openSubjects map. SubjectScreen finds the
 * subject's definition, loads the repository once if it is still empty, and lists an optional gold
 * entry followed by the subject's banks through bankItem. subjectScreen reads the route argument
 * and turns the screen's callbacks into navigation calls.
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
import androidx.compose.ui.draw.rotate
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavHostController
import com.velrerel.quizbank.currentEntry
import com.velrerel.quizbank.data.GoldBanks
import com.velrerel.quizbank.data.Repo
import com.velrerel.quizbank.ui.theme.QuizColors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.velrerel.quizbank.data.BankInfo

/**
 * A click stores the negation of the isOpen captured here under def.key, so a collapsed subject
 * (false) is written as true. The gap below is 4dp when the subject is open and 9dp when it is
 * closed.
 */
internal fun subjectItem(
    def: SubjectDef,
    bs: List<BankInfo>,
    isOpen: Boolean,
    openSubjects: SnapshotStateMap<String, Boolean>,
): @Composable LazyItemScope.() -> Unit = {
                    SubjectRow(
                        def = def,
                        bs = bs,
                        open = isOpen,
                        onClick = { openSubjects[def.key] = !isOpen },
                    )
                    // Smaller gap below an expanded subject than below a collapsed one.
                    Spacer(Modifier.height(if (isOpen) 4.dp else 9.dp))
}

/** 科目行：图标、科目名、题库数与总题数，右侧展开箭头 */
@Composable
fun SubjectRow(def: SubjectDef, bs: List<BankInfo>, open: Boolean, onClick: () -> Unit) {
    Card(Modifier.fillMaxWidth().clickable(onClick = onClick), RoundedCornerShape(14.dp),
        CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)) {
        Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            QhIcon(def.icon, IconSize.Large, MaterialTheme.colorScheme.primary)
            Column(Modifier.weight(1f).padding(start = 12.dp)) {
                Text(def.name, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
                // For two banks with 20 and 30 questions this reads "2 个题库 · 50 题". An empty list
                // shows 0 banks and 0 questions.
                Text("${bs.size} 个题库 · ${bs.sumOf { it.questionCount }} 题",
                    color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
            // The chevron turns 90° while the subject is open and stays unrotated while it is
            // closed.
            QhIcon(QhIcons.Chevron, modifier = Modifier.rotate(if (open) 90f else 0f))
        }
    }
}

/** 科目页：黄金1000 入口 + 该科全部题库 */
@Composable
fun SubjectScreen(key: String, onBack: () -> Unit, onOpenGold: (String) -> Unit, onOpenBank: (String) -> Unit) {
    val ctx = LocalContext.current
    // def is null when no subject has this key. The bank list then stays empty and the title falls
    // back to "科目".
    val def = SUBJECTS.firstOrNull { it.key == key }
    // ready starts as true when Repo.banks already holds entries, which skips the load below.
    var ready by remember { mutableStateOf(Repo.banks.isNotEmpty()) }
    // Keyed on Unit, the effect runs once while the screen stays in composition. Repo.init runs on
    // the IO dispatcher, and only after it finishes does ready flip, which recomposes the screen
    // so it reads Repo.banks.
    LaunchedEffect(Unit) { if (!ready) { withContext(Dispatchers.IO) { Repo.init(ctx) }; ready = true } }
    // Keeps only the banks whose courseName appears in def.courses. The list stays empty until
    // loading finishes.
    val bs = if (!ready || def == null) emptyList() else Repo.banks.filter { it.courseName in def.courses }
    // When gold is null, no gold card is added.
    val gold = GoldBanks.of(key)
    Scaffold(
        topBar = { QuizTopBar(def?.name ?: "科目", "${bs.size} 个题库", onBack) },
        containerColor = MaterialTheme.colorScheme.background
    ) { pad ->
        LazyColumn(Modifier.fillMaxSize().padding(pad), contentPadding = PaddingValues(14.dp)) {
            if (gold != null) item(key = "gold") {
                // This click passes the subject key, not a bank id, to onOpenGold.
                Card(Modifier.fillMaxWidth().padding(bottom = 12.dp).clickable { onOpenGold(key) }, RoundedCornerShape(14.dp),
                    CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer)) {
                    Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
                        QhIcon(QhIcons.Crown, IconSize.Large, QuizColors.brandGoldDeep)
                        Column(Modifier.weight(1f).padding(start = 12.dp)) {
                            Text(gold.bankName, fontWeight = FontWeight.SemiBold)
                            Text(gold.intro, style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }
            }
            // The "bank_" prefix keeps bank keys apart from the "gold" key. The count is bs.size,
            // which is the same list bankItem indexes into.
            items(bs.size, key = { "bank_" + bs[it].bankId }, itemContent = bankItem(bs, onOpenBank))
        }
    }
}

@Composable
internal fun subjectScreen(nav: NavHostController) {
    // The subject key comes from the current back-stack entry's "key" argument and is empty when
    // absent. Back pops the stack, and the two open actions navigate to gold/<key> and
    // bank/<bankId>.
    SubjectScreen(currentEntry().arguments?.getString("key").orEmpty(), { nav.popBackStack() },
        { nav.navigate("gold/$it") }) { nav.navigate("bank/$it") }
}
