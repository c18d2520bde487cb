package com.velrerel.quizbank.ui

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.velrerel.quizbank.data.ToastUtil
import com.velrerel.quizbank.data.WordEntry
import com.velrerel.quizbank.data.WordPrefs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 导入入口的词库 id → 显示名。 */
private val IMPORT_BOOKS = listOf(
    "nautical500" to "航海高频500词",
    "nautical2000" to "航海高频2000词",
    "daily2000" to "日常交流2000词",
    "primary" to "初级必会词汇",
)

/**
 * 自制单词本（4 本自编）。
 * 上排：4 本选项卡（轻点切换 / 重命名按钮改显示名），显示名 = WordPrefs.selfNameOf(归属)。
 * 中排：搜索覆盖全部词库 → 点 + 归入当前本。
 * 下排：当前本列表 + 排序 + 多选删除（三次确认）+ 清空本。
 */
@Composable
fun WordSelfBankScreen(onBack: () -> Unit, onStudy: (String) -> Unit, onReview: (String) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // 全部词条（查词用）
    var all by remember { mutableStateOf<List<WordEntry>>(emptyList()) }
    // Runs once while the screen stays composed, with loading on the IO dispatcher. Until it
    // returns, search results and the list are empty.
    LaunchedEffect(Unit) { all = withContext(Dispatchers.IO) { QuestionBankLoader.loadWordEntries(context) } }
    // If two entries share a word, the later one wins.
    val wordMap = remember(all) { all.associateBy { it.word } }

    // 当前自编归属 0-3 + 各自收藏
    var currentBook by remember { mutableStateOf(0) }
    // Seeded from book 0 to match the initial currentBook.
    var favs by remember { mutableStateOf(WordPrefs.favsOf(0).toSet()) }
    // 4 本显示名
    var names by remember {
        mutableStateOf(
            listOf(
                WordPrefs.selfNameOf(0),
                WordPrefs.selfNameOf(1),
                WordPrefs.selfNameOf(2),
                WordPrefs.selfNameOf(3),
            )
        )
    }

    // 排序：字母 / 词频档（降序）
    var sort by remember { mutableStateOf(SortMode.ALPHA) }

    // 重命名某本的目标归属
    var renameTarget by remember { mutableStateOf<Int?>(null) }

    // 选中（多选删除）
    var selected by remember { mutableStateOf(emptySet<String>()) }
    // 勾选模式
    var selectMode by remember { mutableStateOf(false) }

    // 清空当前本确认
    var confirmClear by remember { mutableStateOf(false) }
    // 删除三次确认：0=未开始 / 1..3 第几次
    var confirmDeleteStep by remember { mutableStateOf(0) }

    fun refreshFavs() {
        favs = WordPrefs.favsOf(currentBook).toSet()
    }

    fun switchBook(i: Int) {
        currentBook = i
        refreshFavs()
        // The selection belongs to the old book. Keeping it would let a delete remove same-named
        // words from the newly shown book.
        selected = emptySet()
        selectMode = false
    }

    // 归入 / 移出当前本，并提示
    fun toggle(word: String) {
        // The return value tells whether the word is now in the book, which picks the toast text.
        val added = WordPrefs.toggleFavIn(currentBook, word)
        refreshFavs()
        // Drops a removed word from the selection so the delete count and allSelected only cover
        // words still in the book.
        if (!added) selected = selected - word
        val name = names[currentBook]
        ToastUtil.show(context, if (added) "已加入「$name」" else "已从「$name」移除")
    }

    fun deleteSelected() {
        if (selected.isEmpty()) return
        val n = selected.size
        for (w in selected) {
            // toggleFavIn flips membership, so the isFavIn check keeps a selected word that
            // already left the book (for example via the search row) from being added back.
            if (WordPrefs.isFavIn(currentBook, w)) WordPrefs.toggleFavIn(currentBook, w)
        }
        refreshFavs()
        selected = emptySet()
        ToastUtil.show(context, "已删除 $n 词")
    }

    // 清空当前本（删除其中全部词）
    fun clearBook() {
        // The book's words are copied into a set before any toggle runs. Every word comes from the
        // book, so each toggle here removes it.
        for (w in WordPrefs.favsOf(currentBook).toSet()) WordPrefs.toggleFavIn(currentBook, w)
        refreshFavs()
        selected = emptySet()
        selectMode = false
        confirmClear = false
        // Reads the name after clearing. The rename dialog cannot change it in between.
        ToastUtil.show(context, "已清空「${names[currentBook]}」")
    }

    // 多选三次确认：每点一次步数 +1，第 3 次确定后才真正删除
    fun requestDelete() {
        // With nothing selected, the step never leaves 0, so no dialog appears.
        if (selected.isEmpty()) return
        confirmDeleteStep += 1
        // The delete button's tap makes the step 1 and shows the 1/3 dialog. Each confirm adds
        // one, so 1→2→3→4, and only the fourth call (the third confirmation) deletes and resets
        // the step to 0.
        if (confirmDeleteStep >= 4) {
            confirmDeleteStep = 0
            deleteSelected()
        }
    }

    // 搜索
    var query by remember { mutableStateOf("") }

    // 全库搜索结果：英文搜单词（前缀/包含），汉字搜释义，最多 30 条
    val results = remember(query, all) {
        val trimmed = query.trim()
        if (trimmed.isEmpty()) emptyList()
        else {
            val q = trimmed.lowercase()
            // Only a pure A–Z query searches headwords. "ab" matches words containing "ab", while
            // "a b", digits or hyphens fall through to a plain contains on cn.
            val isLetters = trimmed.matches(Regex("[A-Za-z]+"))
            // Results keep the order of the loaded entries, and only the first 30 matches are
            // kept.
            all.filter {
                if (isLetters) it.word.lowercase().startsWith(q) || it.word.lowercase().contains(q)
                else it.cn.contains(trimmed)
            }.take(30)
        }
    }

    // 当前本收藏列表（字母序 / 词频档降序）
    val favWords = remember(favs, sort, wordMap) {
        when (sort) {
            SortMode.ALPHA -> favs.sorted()
            // Words missing from wordMap rank as 0. The sort is stable, so words with equal
            // freqBank keep the order of favs.
            SortMode.FREQ -> favs.sortedByDescending { wordMap[it]?.freqBank ?: 0 }
        }
    }
    // An empty list never counts as all selected, so the button label cannot read 全取消 with nothing
    // to cancel.
    val allSelected = favWords.isNotEmpty() && favWords.all { it in selected }

    Scaffold(
        topBar = { QuizTopBar(title = "自制单词本", onBack = onBack) },
        containerColor = MaterialTheme.colorScheme.background,
    ) { padding ->
        Column(
            modifier = Modifier.padding(padding).padding(16.dp).fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // ── 上排：4 本选项卡（轻点切换 / 重命名）──
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Books are fixed at indices 0 to 3, matching the four entries in names.
                for (i in 0..3) {
                    BookTab(
                        name = names[i],
                        count = if (i == currentBook) favs.size else WordPrefs.favsOf(i).count(),
                        selected = currentBook == i,
                        onClick = { switchBook(i) },
                        onRename = { renameTarget = i },
                    )
                }
            }

            // 当前本
            Text(
                "「${names[currentBook]}」${favs.size} 词",
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )

            // ── 中排：搜索覆盖全部词库 ──
            SectionCard(title = "搜索全库（点 + 归入当前本）") {
                OutlinedTextField(
                    value = query,
                    onValueChange = { query = it },
                    placeholder = { Text("英文搜单词（前缀/包含），汉字搜中文") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                // The raw query is checked, so a whitespace-only query shows 未找到 even though no
                // search ran.
                if (results.isEmpty() && query.isNotEmpty()) {
                    Text(
                        "（未找到）",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                results.forEach { r ->
                    ResultRow(
                        entry = r,
                        faved = r.word in favs,
                        onToggle = { toggle(r.word) },
                    )
                }
            }

            // ── 下排：当前本（排序 + 多选删除 + 清空）──
            SectionCard(title = "「${names[currentBook]}」（${favWords.size} 词）") {
                if (favWords.isEmpty()) {
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(10.dp),
                        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant),
                    ) { Text("该本为空，可在上方搜索后点「+」归入。", modifier = Modifier.padding(14.dp), color = MaterialTheme.colorScheme.onSurfaceVariant) }
                } else {
                    // 排序按钮
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        Text("排序", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
                        SortChip("字母", sort == SortMode.ALPHA) { sort = SortMode.ALPHA }
                        SortChip("词频", sort == SortMode.FREQ) { sort = SortMode.FREQ }
                    }

                    // 多选：先进入勾选模式，再全选 / 全取消
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The first tap only enters select mode. Later taps swap between selecting
                        // every listed word and none.
                        TextButton(onClick = {
                            if (!selectMode) selectMode = true
                            else selected = if (allSelected) emptySet() else favWords.toSet()
                        }) {
                            Text(
                                if (!selectMode) "逐个勾选" else if (allSelected) "全取消" else "全选",
                                color = MaterialTheme.colorScheme.onSurface,
                            )
                        }
                        Row(modifier = Modifier.weight(1f), horizontalArrangement = Arrangement.End) {
                            TextButton(onClick = { requestDelete() }) {
                                // Red only when something is selected. Tapping while empty does
                                // nothing.
                                Text("删除勾选", color = if (selected.isEmpty()) MaterialTheme.colorScheme.onSurfaceVariant else Color.Red)
                            }
                            // 清空当前本
                            TextButton(onClick = { confirmClear = true }) {
                                Text("清空", color = Color.Red)
                            }
                        }
                    }
                    favWords.forEach { w ->
                        val entry = wordMap[w] ?: return@forEach
                        FavRow(
                            entry = entry,
                            word = w,
                            selected = w in selected,
                            multi = selectMode,
                            onToggle = {
                                selected = if (w in selected) selected - w
                                          else selected + w
                            },
                        )
                    }
                }
            }
        }
    }

    // 重命名弹窗
    renameTarget?.let { idx ->
        var nameText by remember(idx) { mutableStateOf(WordPrefs.selfNameOf(idx)) }
        AlertDialog(
            onDismissRequest = { renameTarget = null },
            confirmButton = {
                TextButton(onClick = {
                    WordPrefs.setSelfName(idx, nameText)
                    names = (0..3).map { WordPrefs.selfNameOf(it) }
                    renameTarget = null
                }) { Text("确定") }
            },
            dismissButton = { TextButton(onClick = { renameTarget = null }) { Text("取消") } },
            title = { Text("重命名（显示名）") },
            text = {
                OutlinedTextField(
                    value = nameText,
                    onValueChange = { nameText = it },
                    label = { Text("显示名") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
            },
        )
    }

    // 清空当前本确认
    if (confirmClear) {
        // The text uses favWords.size, the same count the clear will remove from this book.
        AlertDialog(
            onDismissRequest = { confirmClear = false },
            confirmButton = { TextButton(onClick = { clearBook() }) { Text("确定", color = Color.Red) } },
            dismissButton = { TextButton(onClick = { confirmClear = false }) { Text("取消") } },
            title = { Text("清空「${names[currentBook]}」") },
            text = { Text("将删除该词本里的全部 ${favWords.size} 个单词，此操作不可撤销。") },
        )
    }

    // 多选三次确认
    if (confirmDeleteStep > 0) {
        AlertDialog(
            onDismissRequest = { confirmDeleteStep = 0 },
            confirmButton = { TextButton(onClick = { requestDelete() }) { Text("确定") } },
            dismissButton = { TextButton(onClick = { confirmDeleteStep = 0 }) { Text("取消") } },
            title = { Text("删除确认") },
            text = { Text(when (confirmDeleteStep) {
                // The count shown is the selection size, which is also the number reported after
                // deletion.
                1 -> "确定删除选中的 ${selected.size} 个单词？删除后不可恢复（1/3）"
                2 -> "再次确认：删除后无法恢复（2/3）"
                else -> "最后确认：删除后无法恢复（3/3）"
            }) },
        )
    }
}

private enum class SortMode { ALPHA, FREQ }

/** 搜索结果单行：+ 归入当前本，再点移出。*/
@Composable
private fun ResultRow(entry: WordEntry, faved: Boolean, onToggle: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surface, RoundedCornerShape(12.dp)).padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
            Text(entry.word, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.onSurface)
            val cn = entry.coreMeaning()
            if (cn.isNotBlank()) Text(cn, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        TextButton(onClick = onToggle) {
            // A word already in the current book shows an empty label. Tapping it still calls
            // toggle, which removes the word.
            Text(if (faved) "" else "+", color = if (faved) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface, fontWeight = FontWeight.Bold)
        }
    }
}

/** 收藏列表单行（勾选模式下显勾选框，轻点整行勾选）。*/
@Composable
private fun FavRow(entry: WordEntry, word: String, selected: Boolean, multi: Boolean, onToggle: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surface, RoundedCornerShape(12.dp)).clickable(enabled = multi, onClick = onToggle).padding(horizontal = 6.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        if (multi) {
            Checkbox(checked = selected, onCheckedChange = { onToggle() })
        }
        Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
            Text(word, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.onSurface)
            val cn = entry.coreMeaning()
            if (cn.isNotBlank()) Text(cn, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}

/** 单词本选项卡：显示名 / 词数 / 重命名。*/
@Composable
private fun RowScope.BookTab(name: String, count: Int, selected: Boolean, onClick: () -> Unit, onRename: () -> Unit) {
    // weight(1f) splits the row equally across the four tabs. Long names are cut to one line with
    // an ellipsis.
    Column(
        modifier = Modifier
            .weight(1f)
            .clip(RoundedCornerShape(12.dp))
            .background(if (selected) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surface)
            .clickable(onClick = onClick)
            .padding(horizontal = 4.dp, vertical = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(name, fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal, color = if (selected) MaterialTheme.colorScheme.onPrimaryContainer else MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.titleSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text("$count 词", style = MaterialTheme.typography.labelSmall, color = if (selected) MaterialTheme.colorScheme.onPrimaryContainer else MaterialTheme.colorScheme.onSurfaceVariant)
        TextButton(
            onClick = onRename,
            contentPadding = PaddingValues(horizontal = 4.dp, vertical = 0.dp),
        ) { Text("重命名") }
    }
}

@Composable
private fun SortChip(label: String, selected: Boolean, onClick: () -> Unit) {
    Text(
        label,
        modifier = Modifier
            .clip(RoundedCornerShape(12.dp))
            .background(if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surface)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 6.dp),
        color = if (selected) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurface,
        fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
        style = MaterialTheme.typography.labelMedium,
    )
}

/** 词库导入行：标题 + 导入。*/
@Composable
private fun ImportCard(title: String, onClick: () -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline),
    ) {
        Row(modifier = Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurface)
            Text("导入 ›", style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.primary)
        }
    }
}
