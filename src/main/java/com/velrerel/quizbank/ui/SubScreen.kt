/*
 * Shows two kinds of list screens that start a quiz through a four-part route. SubScreen loads a
 * bank's catalog off the main thread and shows a spinner until it arrives. It then finds the
 * chosen item by id and builds flat rows from that item's chapter, paper or knowledge tree.
 * PickListScreen makes sure the bank repository is initialised, then lists each bank that has
 * wrong or starred questions. Counts for banks with no known name are kept apart so they can be
 * cleared. The subScreen and pickScreen wrappers read navigation arguments and turn each start
 * callback into a "quiz/…" navigation.
 */
package com.velrerel.quizbank.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.navigation.NavHostController
import com.velrerel.quizbank.currentEntry
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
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
import com.velrerel.quizbank.data.Catalog
import com.velrerel.quizbank.data.Progress
import com.velrerel.quizbank.data.Repo
import com.velrerel.quizbank.data.ToastUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * One row of the SubScreen list. depth is the nesting level from flatten(), src is "chapter",
 * "paper" or "knowledge", and id is the matching nav or paper id.
 */
internal data class SubRow(val name: String, val count: Int, val depth: Int, val src: String, val id: String)

/**
 * One bank in the wrong/starred list; name is empty when the bank id no longer resolves through
 * Repo.
 */
internal data class PickRow(val bankId: String, val name: String, val count: Int)

@Composable
fun SubScreen(
    bankId: String, itemId: String,
    onBack: () -> Unit,
    onStart: (String, String, String, String) -> Unit
) {
    val ctx = LocalContext.current
    var cat by remember { mutableStateOf<Catalog?>(null) }
    /**
     * Keyed on bankId, so the catalog is loaded again on the IO dispatcher whenever the bank
     * changes.
     */
    LaunchedEffect(bankId) { cat = withContext(Dispatchers.IO) { loadCatalog(ctx, bankId) } }
    /**
     * While the catalog is null, only the spinner is emitted and the composable returns early;
     * setting cat triggers the recomposition that gets past this point.
     */
    val catalog = cat ?: run {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
        return
    }
    /**
     * The item is searched in all three catalog sections. An unknown itemId falls back to the
     * generic name, which matches no branch below, so rows is empty and the empty hint shows.
     */
    val item = (catalog.top + catalog.center + catalog.bottom).firstOrNull { it.itemId == itemId }
    val itemName: String = item?.itemName ?: "分类"
    val title: String = if (itemName == "套卷练习") "真题密卷" else itemName
    /**
     * Chapter and knowledge trees are flattened depth-first into one list, with question counts of
     * 0 for nodes missing from the question maps. Papers are always depth 0 and titled by their
     * position.
     */
    val rows = remember(catalog, itemId) {
        when (itemName) {
            "章节练习" -> catalog.chapters.flatMap { n -> n.flatten().map { (nd, depth) ->
                SubRow(nd.navName, catalog.chapterQuestions[nd.navId]?.size ?: 0, depth, "chapter", nd.navId) } }
            "套卷练习" -> catalog.papers.map { SubRow(paperTitle(catalog, it.paperId), it.questionIds.size, 0, "paper", it.paperId) }
            "知识点练习" -> catalog.knowledge.flatMap { n -> n.flatten().map { (nd, depth) ->
                SubRow(nd.navName, catalog.knowledgeQuestions[nd.navId]?.size ?: 0, depth, "knowledge", nd.navId) } }
            else -> emptyList()
        }
    }
    Scaffold(
        topBar = {
            QuizTopBar(title, "${rows.size} 个条目 · 点进去开始练习", onBack)
        },
        containerColor = MaterialTheme.colorScheme.background
    ) { pad ->
        LazyColumn(
            Modifier.fillMaxSize().padding(pad),
            contentPadding = PaddingValues(start = 14.dp, end = 14.dp, top = 8.dp, bottom = 28.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The key joins src, id and depth so rows from different sources or levels get
            // distinct keys.
            items(rows, key = { r -> "${r.src}${r.id}${r.depth}" }) { r ->
                SubRowItem(r, onStart, bankId, itemId)
            }
            if (rows.isEmpty()) item { EmptyListHint() }
        }
    }
}

/** 收藏夹 / 错题本：题库选择列表。 */
@Composable
fun PickListScreen(
    mode: String,                    // "wrong" 为错题本，其余为收藏夹
    onBack: () -> Unit,
    onStart: (String, String, String, String) -> Unit
) {
    val ctx = LocalContext.current
    val isWrong = mode == "wrong"
    val title = if (isWrong) "错题本" else "收藏夹"
    // Starts as already ready when Repo.banks is filled, so Repo.init runs only on a cold
    // repository.
    var ready by remember { mutableStateOf(Repo.banks.isNotEmpty()) }
    // Bumped after cleaning. The list is remembered on mode, ready and tick only, so this is what
    // makes it re-read the Progress counts.
    var tick by remember { mutableStateOf(0) }
    var confirmClean by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) {
        if (!ready) {
            withContext(Dispatchers.IO) { Repo.init(ctx) }
            ready = true
        }
    }
    val list = remember(mode, ready, tick) {
        if (!ready) emptyList() else {
            // Only banks with a positive count are kept. A bank id that Repo.bank cannot resolve
            // gets an empty name.
            val counts = if (isWrong) Progress.wrongCountByBank() else Progress.starCountByBank()
            counts.filter { it.value > 0 }.map { (k, c) -> PickRow(k, Repo.bank(k)?.bankName ?: "", c) }
        }
    }
    // Example: counts A=3, C=5 and unknown X=2 give rows C(5), A(3), orphan X, total 8 and
    // orphanCount 2.
    val rows = list.filter { it.name.isNotEmpty() }.sortedByDescending { it.count }
    // 找不到题库名的记录来自已下线的题库
    val orphan = list.filter { it.name.isEmpty() }
    val orphanCount = orphan.sumOf { it.count }
    val total = rows.sumOf { it.count }
    val subtitle = buildString {
        append("共 $total 道 · 分布在 ${rows.size} 个题库")
        // The orphan note appears in both modes, but the cleaning banner below is offered only for
        // wrong questions.
        if (orphanCount > 0) append(" · $orphanCount 道待清理")
    }
    Scaffold(
        topBar = { QuizTopBar(title, subtitle, onBack) },
        containerColor = MaterialTheme.colorScheme.background
    ) { pad ->
        LazyColumn(
            Modifier.fillMaxSize().padding(pad),
            contentPadding = PaddingValues(14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            if (orphanCount > 0 && isWrong) {
                item { OrphanBanner(orphanCount) { confirmClean = true } }
            }
            // Keys are bank ids, which are unique because they come from the keys of a count map.
            items(rows, key = { r -> r.bankId }) { r -> PickRow(r, onStart, mode) }
            if (rows.isEmpty()) item { EmptyPickHint(mode) }
        }
    }
    if (confirmClean) {
        AlertDialog(
            onDismissRequest = { confirmClean = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmClean = false
                    var removed = 0
                    for (p in orphan) for (id in Progress.wrongIds(p.bankId)) { Progress.markMastered(p.bankId, id); removed++ }
                    tick++
                    ToastUtil.show(ctx, "已清理 $removed 道失效错题")
                }) { ClearLabel() }
            },
            dismissButton = { TextButton(onClick = { confirmClean = false }) { CancelLabel() } },
            title = { DialogTitle() },
            text = { Text("把 $orphanCount 道来自已下线题库的错题移出错题本，不影响其他做题记录。") }
        )
    }
}

/**
 * Papers are numbered by their 1-based position in catalog.papers, so the third paper gets set
 * number 3. An id not in the list gets the generic title.
 */
fun paperTitle(cat: Catalog, paperId: String): String {
    val idx = cat.papers.indexOfFirst { it.paperId == paperId }
    return if (idx < 0) "真题密卷" else "海事局适任考试冲刺密卷（第 ${idx + 1} 套）"
}

@Composable
private fun EmptyListHint() {
    Text("该分类下暂无条目", Modifier.fillMaxWidth().padding(top = 40.dp), textAlign = TextAlign.Center,
        color = MaterialTheme.colorScheme.onSurfaceVariant)
}

/** 已下线题库的错题提示条，点「清理」弹确认 */
@Composable
private fun OrphanBanner(count: Int, onClean: () -> Unit) {
    // The banner uses the error container colours so it stands apart from the bank cards.
    Card(Modifier.fillMaxWidth(), RoundedCornerShape(12.dp),
        CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer)) {
        Row(Modifier.padding(start = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("$count 道错题来自已下线题库", Modifier.weight(1f), color = MaterialTheme.colorScheme.onErrorContainer,
                style = MaterialTheme.typography.bodySmall)
            TextButton(onClick = onClean) { ClearLabel() }
        }
    }
}

/** 一个题库的错题/收藏条目，点开按该口径开练 */
@Composable
private fun PickRow(r: PickRow, onStart: (String, String, String, String) -> Unit, mode: String) {
    // For a bank row, the mode string fills all three remaining route parts, giving
    // "quiz/<bank>/<mode>/<mode>/<mode>".
    Card(Modifier.fillMaxWidth().clickable { onStart(r.bankId, mode, mode, mode) }, RoundedCornerShape(12.dp),
        CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)) {
        Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(r.name, Modifier.weight(1f), fontWeight = FontWeight.SemiBold, maxLines = 2, overflow = TextOverflow.Ellipsis)
            Text("${r.count} 道", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelMedium)
        }
    }
}

@Composable
private fun EmptyPickHint(mode: String) {
    // The same mode check as PickListScreen: only "wrong" gets the wrong-question wording, and any
    // other value is treated as favourites.
    Text(if (mode == "wrong") "还没有错题，继续保持" else "还没有收藏的题目", Modifier.fillMaxWidth().padding(top = 40.dp),
        textAlign = TextAlign.Center, color = MaterialTheme.colorScheme.onSurfaceVariant)
}

@Composable
private fun ClearLabel() = Text("清理")

@Composable
private fun CancelLabel() = Text("取消")

@Composable
private fun DialogTitle() = Text("清理失效错题")

@Composable
internal fun subScreen(nav: NavHostController) {
    // Missing arguments become empty strings rather than null, so SubScreen always receives
    // non-null ids.
    val args = currentEntry().arguments
    // Back pops the stack, and starting a quiz pushes a route made from the four callback values
    // in order.
    SubScreen(args?.getString("bankId").orEmpty(), args?.getString("itemId").orEmpty(), { nav.popBackStack() }) { b, i, s, id ->
        nav.navigate("quiz/$b/$i/$s/$id")
    }
}

@Composable
internal fun pickScreen(nav: NavHostController) {
    // An absent mode becomes empty and so opens the favourites list.
    PickListScreen(currentEntry().arguments?.getString("mode").orEmpty(), { nav.popBackStack() }) { b, i, s, id ->
        nav.navigate("quiz/$b/$i/$s/$id")
    }
}
