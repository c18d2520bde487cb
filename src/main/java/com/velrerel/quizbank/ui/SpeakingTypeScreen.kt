/*
 * Builds the speaking-track type picker from the listening question bank, and maps its taps to
 * quiz routes. speakingTypeScreen reads the "mode" argument and turns it into a channel and an
 * order. SpeakingTypeScreen loads the bank off the main thread and uses filterByMode to narrow it
 * by type and mode. It then groups each type's questions by part into TypeStat values and draws
 * one SpeakingTypeCard per type. The cards share one expanded key, so only one can be open at a
 * time. No card appears until loading finishes, because the state starts as an empty list.
 */
package com.velrerel.quizbank.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.velrerel.quizbank.currentEntry
import com.velrerel.quizbank.data.ListeningPrefs
import com.velrerel.quizbank.data.ListeningQuestion
import com.velrerel.quizbank.data.ListeningRepo
import com.velrerel.quizbank.data.ToastUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 按题型与模式（收藏 / 删除 / 其他）筛选题目。 */
fun filterByMode(
    questions: List<ListeningQuestion>,
    type: String,
    mode: String
): List<ListeningQuestion> {
    // Modes other than "fav" and "deleted" fall to the else branch, including "order", "random"
    // and "golden". So favorites exclude deleted items, "deleted" keeps only deleted items, and
    // every other mode keeps all items that are not deleted.
    val ofType = questions.filter { it.type == type }
    return when (mode) {
        "fav" -> ListeningPrefs.filterDeleted(
            ofType.filter { ListeningPrefs.isFav(it.id) }
        )

        "deleted" -> ofType.filter { ListeningPrefs.isDeleted(it.id) }
        else -> ListeningPrefs.filterDeleted(ofType)
    }
}

/** 说话赛道题型页：加载题目，按所属章节（part）分组统计。 */
@Composable
fun SpeakingTypeScreen(
    mode: String,
    onBack: () -> Unit,
    onStartAll: (type: String) -> Unit,
    onStartChapter: (chapterId: String, type: String) -> Unit
) {
    val context = LocalContext.current
    // produceState has no keys, so the load runs once while the screen stays in composition. Cards
    // appear only when the IO work returns the full list of three stats.
    val stats by produceState(initialValue = emptyList<TypeStat>()) {
        value = withContext(Dispatchers.IO) {
            val data = ListeningRepo.load(context)
            // associateBy keeps the last chapter when ids repeat.
            val chapMap = data.chapters.associateBy { it.id }

            // The list has three fixed speaking types in display order, and each pairs its
            // subtitle text with its icon.
            listOf(
                Triple("s01", "朗读题", "跟读答案" to QhIcons.Messages),
                Triple("s02", "口述题", "听题口述" to QhIcons.Mic),
                Triple("s03", "简答题", "听题简答" to QhIcons.Message)
            ).map { (type, name, descIcon) ->
                val filtered = filterByMode(data.questions, type, mode)
                // Questions whose contentId matches no chapter are dropped from the chapter rows
                // but still counted in total, which uses filtered.size. So total can exceed the
                // sum of the chapter counts.
                val validQs = filtered.filter { q -> chapMap[q.contentId] != null }
                // The group key is the chapter's parent when it has one, otherwise the chapter id
                // itself. The !! cannot fail here because validQs kept only questions with a known
                // chapter.
                val qsByPart = validQs.groupBy { q ->
                    chapMap[q.contentId]!!.parent ?: q.contentId
                }
                // The part title falls back to its id when the part is not in chapMap. Numeric ids
                // sort by value, so "9" comes before "10". Non-numeric ids sort last as
                // Long.MAX_VALUE, and sortedBy keeps their grouping order.
                val chapsList = qsByPart.map { (cid, qs) ->
                    ChapterCount(cid, chapMap[cid]?.title ?: cid, qs.size)
                }.sortedBy { it.id.toLongOrNull() ?: Long.MAX_VALUE }

                TypeStat(
                    type = type,
                    name = name,
                    desc = descIcon.first,
                    icon = descIcon.second,
                    total = filtered.size,
                    chapters = chapsList
                )
            }
        }
    }

    val title = when (mode) {
        "order" -> "顺序练习"
        "random" -> "随机练习"
        "golden" -> "启航优选高频题库"
        "fav" -> "收藏题"
        "deleted" -> "删除题"
        else -> "会话练习"
    }

    // 手风琴：当前展开的题型（仅一个展开）。
    var expanded by remember { mutableStateOf<String?>(null) }

    Scaffold(
        topBar = { QuizTopBar(title = title, onBack = onBack) },
        containerColor = MaterialTheme.colorScheme.background
    ) { pad ->
        Column(
            modifier = Modifier.fillMaxSize().padding(pad).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // The index picks a colour cyclically, so with three types each card gets its own
            // theme colour.
            val typeCols = listOf(
                MaterialTheme.colorScheme.primary,
                MaterialTheme.colorScheme.secondary,
                MaterialTheme.colorScheme.tertiary
            )
            stats.forEachIndexed { idx, stat ->
                val onToggle = remember(stat) { {
                    expanded = if (expanded == stat.type) null else stat.type
                } }
                // Reading questions (s01), and every type in "deleted" mode, use direct start. A
                // header tap opens the quiz at once and no chapter list is shown.
                SpeakingTypeCard(
                    stat = stat,
                    color = typeCols[idx % typeCols.size],
                    expanded = expanded == stat.type,
                    onToggle = onToggle,
                    onStartAll = onStartAll,
                    onStartChapter = onStartChapter,
                    directStart = stat.type == "s01" || mode == "deleted",
                    onDirectStart = remember(stat, onStartAll, context) { {
                        // When a direct-start type has no questions, a toast is shown instead of
                        // navigating to an empty quiz.
                        if (stat.total > 0) onStartAll(stat.type)
                        else ToastUtil.show(context, "暂无题目")
                    } }
                )
            }
        }
    }
}

@Composable
private fun SpeakingTypeCard(
    stat: TypeStat,
    color: Color,
    expanded: Boolean,
    onToggle: () -> Unit,
    onStartAll: (String) -> Unit,
    onStartChapter: (String, String) -> Unit,
    directStart: Boolean,
    onDirectStart: () -> Unit
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        border = BorderStroke(1.5.dp, color.copy(alpha = 0.55f))
    ) {
        Column {
            Row(
                Modifier.fillMaxWidth().clickable(onClick = if (directStart) onDirectStart else onToggle).padding(20.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                QhIcon(stat.icon, size = IconSize.Hero)
                Column(Modifier.weight(1f).padding(start = 16.dp)) {
                    Text(stat.name, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
                    // The no-questions text replaces the count only in direct mode. Accordion
                    // cards still show "0 题".
                    Text(
                        if (directStart && stat.total == 0) "暂无题目" else "${stat.desc} · ${stat.total} 题",
                        modifier = Modifier.padding(top = 6.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
                // A right arrow marks direct entry, and up or down arrows show the accordion
                // state. The content description follows the same three cases.
                Icon(
                    if (directStart) Icons.AutoMirrored.Filled.KeyboardArrowRight else if (expanded) Icons.Filled.KeyboardArrowUp else Icons.Filled.KeyboardArrowDown,
                    if (directStart) "进入" else if (expanded) "收起" else "展开",
                    tint = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            // The expanded body exists only for accordion cards that are currently open.
            if (!directStart && expanded) {
                HorizontalDivider(color = MaterialTheme.colorScheme.surfaceVariant)
                // "全部练习" starts the whole type, even when no chapter rows exist.
                Row(
                    Modifier.fillMaxWidth().clickable { onStartAll(stat.type) }.padding(horizontal = 20.dp, vertical = 14.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text("全部练习", color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
                    Spacer(Modifier.weight(1f))
                    Text("${stat.total} 题", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
                    Text("›", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.titleMedium)
                }
                // This placeholder appears whenever no question maps to a known chapter, even if
                // total is above zero.
                if (stat.chapters.isEmpty()) {
                    Text("暂无题目", modifier = Modifier.padding(horizontal = 20.dp, vertical = 14.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
                } else {
                    HorizontalDivider(color = MaterialTheme.colorScheme.surfaceVariant)
                    // Each row passes the part id, not a child chapter id, together with the type.
                    stat.chapters.forEach { ch ->
                        Row(
                            Modifier.fillMaxWidth().clickable { onStartChapter(ch.id, stat.type) }
                                .padding(start = 32.dp, end = 20.dp, top = 12.dp, bottom = 12.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(ch.title, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
                            Text("${ch.count} 题", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
                        }
                    }
                }
            }
        }
    }
}

/** 收藏 / 删除走各自通道，其余按题型（随机或顺序）开题。 */
@Composable
internal fun speakingTypeScreen(nav: NavHostController) {
    // A missing or null argument is treated as sequential order mode.
    val mode = currentEntry().arguments?.getString("mode") ?: "order"
    // Favorite and deleted modes go to a fixed channel that ignores type and chapter, so every
    // start in those modes opens the same route.
    val channel = when (mode) { "fav" -> "__favorites__"; "deleted" -> "__deleted__"; else -> null }
    // Only "random" shuffles; "golden", "fav" and "deleted" all get "seq".
    val order = if (mode == "random") "random" else "seq"
    SpeakingTypeScreen(
        mode = mode,
        onBack = { nav.popBackStack() },
        onStartAll = { type -> nav.navigate("listening_quiz/" + (channel ?: "__type_${type}_${order}__")) },
        onStartChapter = { ch, type -> nav.navigate("listening_quiz/" + (channel ?: "__chaptertype_${ch}_${type}_${order}__")) },
    )
}
