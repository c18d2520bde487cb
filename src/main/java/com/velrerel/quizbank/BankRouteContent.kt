/*
 * Builds the screen for one question bank route. Content reads the bankId argument, looks up the
 * course name in Repo, loads a mock count in the background and hands both to EntryGate, with
 * BankEntryContent as the gated body. BankEntryContent loads the Catalog off the main thread and
 * shows a spinner until it arrives. It then lays out a scrolling list of overview, mock, depth,
 * practice and feature items, each navigating by a string route built from its arguments. Gated
 * actions pass through requireVip, and two local flags drive the VIP notice and the weak-knowledge
 * dialog drawn over the list.
 */
package com.velrerel.quizbank

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.velrerel.quizbank.data.CatItem
import com.velrerel.quizbank.data.Catalog
import com.velrerel.quizbank.data.Progress
import com.velrerel.quizbank.data.Repo
import com.velrerel.quizbank.data.Settings
import com.velrerel.quizbank.ui.DepthEntryItem
import com.velrerel.quizbank.ui.FeatureZoneItem
import com.velrerel.quizbank.ui.MockEntryItem
import com.velrerel.quizbank.ui.OverviewCardItem
import com.velrerel.quizbank.ui.PracticeZoneItem
import com.velrerel.quizbank.ui.QuizTopBar
import com.velrerel.quizbank.ui.WeakKnowledgeDialog
import com.velrerel.quizbank.ui.loadCatalog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 题库入口：按 bankId 取课程名，加载状态后交给 EntryGate。
 */
internal class BankRouteContent(private val nav: NavHostController) {

    @Composable
    fun Content(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // A missing argument becomes an empty id, so Repo lookups below simply return nothing and
        // the course name falls back to empty.
        val bankId = entry.arguments?.getString("bankId").orEmpty()
        val courseName = Repo.bank(bankId)?.courseName.orEmpty()
        val ctx = LocalContext.current
        // Held in a MutableState so that the write from loadMockCount recomposes EntryGate with
        // the new count.
        val mockCount = remember { mutableStateOf(0) }
        // Keyed on bankId, so the load reruns when the route argument changes; until it finishes,
        // EntryGate shows a count of 0.
        LaunchedEffect(bankId) { loadMockCount(ctx, bankId, mockCount) }

        EntryGate(
            title = courseName,
            count = mockCount.value,
            content = { BankEntryContent(bankId, nav) }
        )
    }
}

/** 题库主页：概览、练习区、模拟考试（VIP）、测深、功能区。 */
@Composable
internal fun BankEntryContent(bankId: String, nav: NavHostController) {
    val ctx = LocalContext.current
    var cat by remember { mutableStateOf<Catalog?>(null) }
    // The catalog is read on the IO dispatcher; assigning cat afterwards triggers recomposition
    // past the early return below.
    LaunchedEffect(bankId) { cat = withContext(Dispatchers.IO) { loadCatalog(ctx, bankId) } }
    // While cat is null this composition draws only a centered spinner and returns, so nothing
    // below runs until the catalog is loaded.
    val c = cat ?: run {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
        return
    }
    val bank = Repo.bank(bankId)
    val showWeakDlg = remember { mutableStateOf(false) }
    // When set, the AlertDialog at the end of this function is shown; only its buttons or
    // dismissal clear it.
    var vipLock by remember { mutableStateOf(false) }
    // 会员功能：是 VIP 才执行，否则弹会员提示
    val requireVip: (() -> Unit) -> Unit = { action -> if (Settings.isVip()) action() else vipLock = true }
    // Joins the four values in order into one route, e.g. ("b1", "c2", "1", "q7") becomes
    // "quiz/b1/c2/1/q7".
    val onStart: (String, String, String, String) -> Unit = { b, i, s, id -> nav.navigate("quiz/$b/$i/$s/$id") }
    // 整库顺序练习（不在目录分组里）
    val allBank = CatItem("all", "全部题目", "顺序练习", "1", 0, bank?.questionCount ?: 0, true)
    Scaffold(
        topBar = { QuizTopBar(c.bankName.ifBlank { bank?.bankName.orEmpty() }, c.courseName, { nav.popBackStack() }) },
        containerColor = MaterialTheme.colorScheme.background
    ) { pad ->
        LazyColumn(
            Modifier.fillMaxSize().padding(pad),
            contentPadding = PaddingValues(14.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // An unknown bank shows a question count of 0 rather than failing.
            item { OverviewCardItem(bank?.questionCount ?: 0, Progress.bankStat(bankId)) }
            item { MockEntryItem({ nav.navigate("mock/$it") }, bankId, requireVip) }
            item { DepthEntryItem({ nav.navigate("depth/$it") }, bankId) }
            item {
                PracticeZoneItem(c, allBank, onStart, { b, i -> nav.navigate("sub/$b/$i") },
                    { nav.navigate("mockhistory/$it") }, requireVip, ctx)
            }
            item {
                // showWeakDlg is passed as state, so this item can open the weak-knowledge dialog
                // by setting its value.
                FeatureZoneItem(c, onStart, requireVip, ctx, { nav.navigate("wrongbook/$it") },
                    { nav.navigate("print") }, showWeakDlg)
            }
        }
    }
    // Drawn after the Scaffold so it overlays the list; its dismiss callback resets the flag.
    if (showWeakDlg.value) WeakKnowledgeDialog(c, onStart) { showWeakDlg.value = false }
    if (vipLock) AlertDialog(
        onDismissRequest = { vipLock = false },
        confirmButton = { TextButton(onClick = { vipLock = false }) { Text("知道了") } },
        title = { Text("VIP 功能") },
        text = { Text("模拟考试仅对 VIP 开放") },
    )
}
