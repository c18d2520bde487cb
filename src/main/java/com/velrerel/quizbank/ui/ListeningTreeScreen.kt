/*
 * Loads the listening data set off the main thread, then derives two count maps from it: questions
 * filed directly under each chapter, and questions under each chapter's whole subtree. The mode
 * picks which top-level chapters appear, split by numeric id range, and each one with any
 * questions becomes a card that opens a quiz when tapped. The only shared UI state is the set of
 * expanded top-level ids, which the card's arrow button toggles. The navigation wrapper at the end
 * supplies the mode from the route argument and maps quiz opens to a route.
 */
package com.velrerel.quizbank.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.velrerel.quizbank.currentEntry
import com.velrerel.quizbank.data.ListeningChapter
import com.velrerel.quizbank.data.ListeningData
import com.velrerel.quizbank.data.ListeningRepo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 听力/会话章节树:每个顶层章节一张卡片,点击标题进入做题,点箭头展开子章节。
 *
 *  - mode=listening → 取 id 小于 51000000 的顶层章节;
 *  - 其他 mode      → 取 id 不小于 51000000 的顶层章节。
 * 题数(含子孙)为 0 的顶层章节不显示。
 */
@Composable
fun ListeningTreeScreen(
    mode: String, // "listening" 为听力,其余为会话
    onBack: () -> Unit,
    onOpenQuiz: (String) -> Unit,
) {
    val ctx = LocalContext.current
    // The state starts as null and is set once when the repository load finishes on the IO
    // dispatcher; until then only the top bar is drawn.
    val data by produceState<ListeningData?>(null) {
        value = withContext(Dispatchers.IO) { ListeningRepo.load(ctx) }
    }
    val title = if (mode == "listening") "听力学习" else "会话学习"
    val d = data
    if (d == null) {
        Scaffold(topBar = { QuizTopBar(title = title, onBack = onBack) }) { }
        return
    }

    // Counts only questions filed directly under a chapter; for example, three questions whose
    // contentId is "A" give A→3.
    val countByChapter = remember(d) { d.questions.groupingBy { it.contentId }.eachCount() }
    // 有题的子章节,按父章节分组
    val childrenOf = remember(d, countByChapter) {
        // A child is listed only if it has direct questions of its own; a child whose questions
        // all sit in deeper descendants is not shown, though it still counts toward its top
        // chapter's total.
        d.chapters.filter { it.parent != null && (countByChapter[it.id] ?: 0) > 0 }.groupBy { it.parent!! }
    }
    // 章节(含子孙)下的题数
    val counts = remember(d, countByChapter) {
        // This map covers every child, with or without questions, so that the subtree sums reach
        // all descendants.
        val allChildrenOf = d.chapters.filter { it.parent != null }.groupBy { it.parent!! }
        fun subtreeCount(id: String): Int =
            (countByChapter[id] ?: 0) + allChildrenOf[id].orEmpty().sumOf { subtreeCount(it.id) }
        d.chapters.associate { it.id to subtreeCount(it.id) }
    }

    // 顶层章节按 id 段归组,并剔除题数为 0 的
    val tops = remember(mode, d, counts) {
        val sub = if (mode == "listening")
            // An id that is not a number is treated as 0, so it always falls into the listening
            // group.
            d.chapters.filter { it.parent == null && (it.id.toLongOrNull() ?: 0L) < 51_000_000L }
        else
            d.chapters.filter { it.parent == null && (it.id.toLongOrNull() ?: 0L) >= 51_000_000L }
        // Elvis binds tighter than the comparison, so this reads as (count or 0) > 0, using the
        // subtree total.
        sub.filter { counts[it.id] ?: 0 > 0 }
    }

    // The set is replaced rather than mutated on each toggle, so every change writes a new value
    // and triggers recomposition.
    val expanded = remember { mutableStateOf(setOf<String>()) }

    Scaffold(
        topBar = { QuizTopBar(title = title, onBack = onBack) },
        containerColor = MaterialTheme.colorScheme.background,
    ) { pad ->
        LazyColumn(Modifier.fillMaxSize().padding(pad),
            contentPadding = PaddingValues(horizontal = 14.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // With no chapters to show, a 1dp spacer stands in for the list content.
            if (tops.isEmpty()) item { Spacer(Modifier.height(1.dp)) }
            // Keying by chapter id keeps each card tied to its chapter if the list changes.
            items(tops, key = { it.id }) { top ->
                val kids = childrenOf[top.id].orEmpty()
                val isOpen = expanded.value.contains(top.id)
                // The card's own count is the subtree total, but childCounts holds direct counts,
                // so the child rows show only questions filed directly under each child.
                ChapterCard(
                    chapter = top,
                    children = kids,
                    expanded = isOpen,
                    count = counts[top.id] ?: 0,
                    childCounts = countByChapter,
                    onToggle = {
                        expanded.value = if (expanded.value.contains(top.id)) expanded.value - top.id
                        else expanded.value + top.id
                    },
                    onOpenQuiz = onOpenQuiz,
                )
            }
        }
    }
}

// 卡片式章节:点标题进入做题,点箭头展开子章节
@Composable
private fun ChapterCard(
    chapter: ListeningChapter,
    children: List<ListeningChapter>,
    expanded: Boolean,
    count: Int,
    childCounts: Map<String, Int>,
    onToggle: () -> Unit,
    onOpenQuiz: (String) -> Unit,
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
    ) {
        Column {
            Row(
                Modifier.fillMaxWidth().padding(start = 14.dp, top = 6.dp, end = 6.dp, bottom = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Only the title area opens the quiz; the arrow is a separate button, so expanding
                // does not navigate.
                Column(Modifier.weight(1f).clickable { onOpenQuiz(chapter.id) }
                    .padding(vertical = 8.dp)) {
                    Text(chapter.title, fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.titleSmall)
                    Text("$count 题", color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall)
                }
                // The arrow appears only when the chapter has children that have questions.
                if (children.isNotEmpty()) {
                    IconButton(onClick = onToggle) {
                        Icon(
                            if (expanded) Icons.Filled.KeyboardArrowUp
                            else Icons.Filled.KeyboardArrowDown,
                            contentDescription = if (expanded) "收起" else "展开",
                            tint = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
            }
            if (expanded && children.isNotEmpty()) {
                HorizontalDivider(color = MaterialTheme.colorScheme.surfaceVariant)
                // Children keep the order they have in d.chapters, because groupBy preserves
                // encounter order.
                children.forEach { sub ->
                    val subCount = childCounts[sub.id] ?: 0
                    ChildRow(sub, subCount, onOpenQuiz)
                }
            }
        }
    }
}

@Composable
private fun ChildRow(c: ListeningChapter, count: Int, onOpenQuiz: (String) -> Unit) {
    // The whole row is the tap target, and the larger start padding indents it under its parent
    // card.
    Row(Modifier.fillMaxWidth().clickable { onOpenQuiz(c.id) }
        .padding(start = 30.dp, top = 10.dp, end = 16.dp, bottom = 10.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Text(c.title, Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
        Text("$count 题", color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall)
    }
}

/**
 * If the route has no mode argument, the screen defaults to listening, and each quiz open
 * navigates to listening_quiz followed by the chapter id.
 */
@Composable
internal fun listeningTreeScreen(nav: NavHostController) = ListeningTreeScreen(
    mode = currentEntry().arguments?.getString("mode") ?: "listening",
    onBack = { nav.popBackStack() },
    onOpenQuiz = { nav.navigate("listening_quiz/$it") },
)
