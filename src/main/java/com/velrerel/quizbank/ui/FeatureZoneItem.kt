/*
 * Builds the bank page's feature zone and its weak-knowledge dialog. FeatureZoneItem takes the
 * bank id from the catalog and turns a shared MutableState flag into the callback that raises the
 * dialog. FeatureZone reads wrong and star counts from Progress and routes each tap either to a
 * toast or to onStart. WeakKnowledgeDialog scores each knowledge point by its share of correct
 * answers and starts practice on the tapped one.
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
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.TextButton
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.layout.heightIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.velrerel.quizbank.data.Catalog
import com.velrerel.quizbank.data.Progress
import com.velrerel.quizbank.data.ToastUtil

@Composable
internal fun LazyItemScope.FeatureZoneItem(
    catalog: Catalog,
    onStart: (String, String, String, String) -> Unit,
    requireVip: (() -> Unit) -> Unit,
    ctx: Context,
    onOpenWrongBook: (String) -> Unit,
    onOpenPrint: () -> Unit,
    showWeakDlg: MutableState<Boolean>,
) {
  val bankId = catalog.bankId
  // Turns the shared flag into a callback that only ever sets it to true; nothing here sets it
  // back.
  val onShowWeak = remember { { showWeakDlg.value = true } }
  FeatureZone(
    bankId = bankId, 
    onStart = onStart, 
    requireVip = requireVip, 
    onShowWeak = onShowWeak, 
    ctx = ctx, 
    onOpenWrongBook = onOpenWrongBook, 
    onOpenPrint = onOpenPrint,
  )
}

/** 功能区：错题本、错题重练、收藏练习、薄弱知识点、打印 */
@Composable
fun FeatureZone(
    bankId: String,
    onStart: (String, String, String, String) -> Unit,
    requireVip: (() -> Unit) -> Unit,
    onShowWeak: () -> Unit,
    ctx: Context,
    onOpenWrongBook: (String) -> Unit,
    onOpenPrint: () -> Unit,
) {
    // Counts are read from Progress on every composition and captured by the click handlers below,
    // so each tap acts on the figure shown.
    val wrong = Progress.wrongCount(bankId)
    val stars = Progress.starIds(bankId).size
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        ZoneTile(QhIcons.Notebook, "错题本", "$wrong 道") { onOpenWrongBook(bankId) }
        ZoneTile(QhIcons.Refresh, "错题重练", "$wrong 道") {
            // A zero count shows a toast instead of starting an empty session; otherwise the bank
            // id goes out with "wrong" in the other three slots.
            if (wrong == 0) ToastUtil.show(ctx, "暂无错题") else onStart(bankId, "wrong", "wrong", "wrong")
        }
        ZoneTile(QhIcons.Star, "收藏练习", "$stars 道") {
            if (stars == 0) ToastUtil.show(ctx, "暂无收藏") else onStart(bankId, "star", "star", "star")
        }
        ZoneTile(QhIcons.Target, "薄弱知识点", "按掌握度") { onShowWeak() }
        ZoneTile(QhIcons.Printer, "打印", "错题 / 收藏 / 真题密卷") { onOpenPrint() }
    }
}

/** 薄弱知识点：按掌握度（做对占比）从低到高，点一条按该知识点开练 */
@Composable
internal fun WeakKnowledgeDialog(catalog: Catalog, onStart: (String, String, String, String) -> Unit, onDismiss: () -> Unit) {
    // Keyed only on catalog, so mastery is computed once per catalog, and answers given while the
    // dialog stays composed are not reflected.
    val weak = remember(catalog) {
        // Each knowledge entry is flattened into nodes, and each node becomes a point whose
        // question ids come from knowledgeQuestions, or an empty list when absent; points with no
        // questions are dropped, which also keeps the division off zero. Mastery is the integer
        // percent of ids whose answer is correct, with unanswered ones counting as not correct: 2
        // of 3 gives 200 / 3 = 66.
        catalog.knowledge.flatMap { it.flatten() }.map { (n, _) -> KnowledgePoint(n.navId, n.navName, catalog.knowledgeQuestions[n.navId].orEmpty()) }
            .filter { it.qids.isNotEmpty() }
            .map { kp -> kp to kp.qids.count { Progress.ans(catalog.bankId, it)?.correct == true } * 100 / kp.qids.size }
            .sortedWith(weakKnowledgeComparator())
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("关闭") } },
        title = { Text("薄弱知识点") },
        text = {
            if (weak.isEmpty()) Text("本题库暂无知识点")
            else LazyColumn(Modifier.heightIn(max = 420.dp)) {
                // Each entry pairs a point with its mastery; a tap dismisses first, then starts
                // "knowledge" practice with the point's navId as the last argument.
                items(weak) { (kp, mastery) ->
                    Row(Modifier.fillMaxWidth().clickable { onDismiss(); onStart(catalog.bankId, "knowledge", "knowledge", kp.navId) }
                        .padding(vertical = 10.dp)) {
                        Text(kp.name, Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
                        Text("掌握 $mastery%", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
                    }
                }
            }
        },
    )
}
