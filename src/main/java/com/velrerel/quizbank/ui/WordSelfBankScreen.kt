/*
 * Builds the Compose screen for four self-made word books: the full word list is loaded once off
 * the main thread, searched by spelling or by Chinese meaning, and words are added to or removed
 * from whichever book is current. State lives in remembered MutableState holders created in
 * WordSelfBankScreen and passed to plain helper functions. Each helper writes through WordPrefs
 * and then calls refreshFavs, so the displayed set follows stored data. Switching books, clearing
 * a book and deleting all reset the selection. A multi-selection delete needs three confirmations
 * counted in confirmDeleteStep, while clearing a book takes one dialog.
 */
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
import androidx.compose.runtime.MutableState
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
import androidx.navigation.NavHostController
import com.velrerel.quizbank.data.ToastUtil
import com.velrerel.quizbank.data.WordEntry
import com.velrerel.quizbank.data.WordPrefs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 导入入口的词库 id → 显示名。 */
internal val IMPORT_BOOKS = listOf(
    "nautical500" to "航海高频500词",
    "nautical2000" to "航海高频2000词",
    "daily2000" to "日常交流2000词",
    "primary" to "初级必会词汇",
)

/** 路由 word_self_bank：学习 / 复习自制本走 word/self{i}/{mode} */
@Composable
internal fun wordSelfBankScreen(nav: NavHostController) = WordSelfBankScreen(
    onBack = { nav.popBackStack() },
    onStudy = { nav.navigate("word/$it/study") },
    onReview = { nav.navigate("word/$it/selfreview") },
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
    // Runs once when the screen enters composition and loads the word book on the IO dispatcher;
    // until it finishes, all is empty, so search yields nothing and frequency sorting ranks every
    // word as 0.
    LaunchedEffect(Unit) { all = withContext(Dispatchers.IO) { loadWordBook(context) } }
    // Rebuilt only when all changes; associateBy keeps the last entry when two entries share a
    // word, and a favourite whose word is absent looks up as null.
    val wordMap = remember(all) { all.associateBy { it.word } }

    // 当前自编归属 0-3 + 各自收藏
    val currentBook = remember { mutableStateOf(0) }
    // Starts with book 0's stored words to match the initial currentBook; later changes go through
    // refreshFavs.
    val favs = remember { mutableStateOf(WordPrefs.favsOf(0).toSet()) }
    // 4 本显示名
    val names = remember {
        // Display names are read from WordPrefs once, when the screen is first composed, and kept
        // in state so tabs, dialog titles and toasts read the same list by book index.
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
    val sort = remember { mutableStateOf(SortMode.ALPHA) }

    // 重命名某本的目标归属
    val renameTarget = remember { mutableStateOf<Int?>(null) }

    // 选中（多选删除）
    val selected = remember { mutableStateOf(emptySet<String>()) }
    // 勾选模式
    val selectMode = remember { mutableStateOf(false) }

    // 清空当前本确认
    val confirmClear = remember { mutableStateOf(false) }
    // 删除三次确认：0=未开始 / 1..3 第几次
    val confirmDeleteStep = remember { mutableStateOf(0) }

    // 搜索
    val query = remember { mutableStateOf("") }

    // 全库搜索结果：英文搜单词（前缀/包含），汉字搜释义，最多 30 条
    val results = remember(query.value, all) {
        // Leading and trailing spaces are dropped, and a blank query gives an empty list rather
        // than every word.
        val trimmed = query.value.trim()
        if (trimmed.isEmpty()) emptyList()
        else {
            val q = trimmed.lowercase()
            // Only a query made purely of ASCII letters searches spellings, case-insensitively;
            // anything else, such as 船 or ship1, is matched as a substring of the Chinese meaning
            // with its case kept.
            val isLetters = trimmed.matches(Regex("[A-Za-z]+"))
            all.filter {
                if (isLetters) it.word.lowercase().startsWith(q) || it.word.lowercase().contains(q)
                else it.cn.contains(trimmed)
            }.take(30)
        }
    }

    // 当前本收藏列表（字母序 / 词频档降序）
    val favWords = remember(favs.value, sort.value, wordMap) {
        // For FREQ, words missing from wordMap count as 0 and fall to the end; the sort is stable,
        // so with freqBank values 3 and 1 plus a missing word the order is 3, 1, then the missing
        // one, and ties keep the set's order.
        when (sort.value) {
            SortMode.ALPHA -> favs.value.sorted()
            SortMode.FREQ -> favs.value.sortedByDescending { wordMap[it]?.freqBank ?: 0 }
        }
    }
    // An empty list never counts as all selected, so the button label cannot read 全不选 with nothing
    // to cancel.
    val allSelected = favWords.isNotEmpty() && favWords.all { it in selected.value }

    // The screen state is handed down as MutableState holders so the content and its buttons write
    // to the same values the dialogs below read.
    Scaffold(
        topBar = { QuizTopBar(title = "自制单词本", onBack = onBack) },
        containerColor = MaterialTheme.colorScheme.background,
    ) { padding ->
        WordSelfBankScreenContent(padding, context, onStudy, onReview, results, scope, favWords, allSelected, wordMap, names,
            currentBook, favs, selected, selectMode, renameTarget, query, sort, confirmDeleteStep, confirmClear)
    }

    // 重命名弹窗
    renameTarget.value?.let { idx ->
        val nameText = remember(idx) { mutableStateOf(WordPrefs.selfNameOf(idx)) }
        // The field edits only the local nameText, which is keyed on idx, so opening the dialog
        // for another book reloads that book's stored name; dismissing discards the edit.
        AlertDialog(
            onDismissRequest = { renameTarget.value = null },
            confirmButton = { WordSelfBankScreenRenameButton(nameText, idx, names, renameTarget) },
            dismissButton = { TextButton(onClick = { renameTarget.value = null }) { Text("取消") } },
            title = { Text("重命名（显示名）") },
            text = {
                OutlinedTextField(
                    value = nameText.value,
                    onValueChange = { nameText.value = it },
                    label = { Text("显示名") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
            },
        )
    }

    // 清空当前本确认
    if (confirmClear.value) {
        // The title and count are read from the current book at the moment the dialog shows, so
        // they match what a confirm would remove.
        AlertDialog(
            onDismissRequest = { confirmClear.value = false },
            confirmButton = { WordSelfBankScreenClearButton(context, currentBook, favs, selected, selectMode, confirmClear, names) },
            dismissButton = { TextButton(onClick = { confirmClear.value = false }) { Text("取消") } },
            title = { Text("清空「${names.value[currentBook.value]}」") },
            text = { Text("将删除该词本里的全部 ${favWords.size} 个单词，此操作不可撤销。") },
        )
    }

    // 多选三次确认
    if (confirmDeleteStep.value > 0) {
        // One dialog serves all three steps: each 确定 goes through requestDelete, which advances
        // the step and deletes only after the third; 取消 or dismissing resets the step to 0 and
        // keeps the words.
        AlertDialog(
            onDismissRequest = { confirmDeleteStep.value = 0 },
            confirmButton = { TextButton(onClick = { requestDelete(selected, confirmDeleteStep, context, currentBook, favs) }) { Text("确定") } },
            dismissButton = { TextButton(onClick = { confirmDeleteStep.value = 0 }) { Text("取消") } },
            title = { Text("删除确认") },
            text = { Text(when (confirmDeleteStep.value) {
                1 -> "确定删除选中的 ${selected.value.size} 个单词？删除后不可恢复（1/3）"
                2 -> "再次确认：删除后无法恢复（2/3）"
                else -> "最后确认：删除后无法恢复（3/3）"
            }) },
        )
    }
}

/**
 * Reloads the current book's words from WordPrefs; the helpers call it after every write so favs
 * does not lag stored data.
 */
internal fun refreshFavs(currentBook: MutableState<Int>, favs: MutableState<Set<String>>) {
    favs.value = WordPrefs.favsOf(currentBook.value).toSet()
}

internal fun switchBook(currentBook: MutableState<Int>, favs: MutableState<Set<String>>, selected: MutableState<Set<String>>,
                        selectMode: MutableState<Boolean>, i: Int) {
    // The order matters: currentBook must change before refreshFavs, which reads it to pick the
    // book to load.
    currentBook.value = i
    refreshFavs(currentBook, favs)
    // Selection and select mode are cleared so words ticked in one book are not carried into
    // another book's delete.
    selected.value = emptySet()
    selectMode.value = false
}

// 归入 / 移出当前本，并提示
internal fun toggle(context: Context, currentBook: MutableState<Int>, favs: MutableState<Set<String>>,
                    selected: MutableState<Set<String>>, names: MutableState<List<String>>, word: String) {
    // The returned boolean is taken as whether the word is now in the book: true shows the added
    // toast, false the removed one.
    val added = WordPrefs.toggleFavIn(currentBook.value, word)
    refreshFavs(currentBook, favs)
    // A removed word is dropped from the selection so the delete count does not include it.
    if (!added) selected.value = selected.value - word
    val name = names.value[currentBook.value]
    ToastUtil.show(context, if (added) "已加入「$name」" else "已从「$name」移除")
}

private fun deleteSelected(context: Context, currentBook: MutableState<Int>, favs: MutableState<Set<String>>, selected: MutableState<Set<String>>) {
    // An empty selection does nothing and shows no toast.
    if (selected.value.isEmpty()) return
    // The count is taken before the loop and the selection is cleared after it, so the toast
    // reports how many words were selected.
    val n = selected.value.size
    for (w in selected.value) {
        // Each word is toggled only while isFavIn reports it in the current book, so the toggle
        // here acts as a removal.
        if (WordPrefs.isFavIn(currentBook.value, w)) WordPrefs.toggleFavIn(currentBook.value, w)
    }
    refreshFavs(currentBook, favs)
    selected.value = emptySet()
    ToastUtil.show(context, "已删除 $n 词")
}

// 清空当前本（删除其中全部词）
internal fun wordSelfBankScreenClearBook(context: Context, currentBook: MutableState<Int>, favs: MutableState<Set<String>>,
                                         selected: MutableState<Set<String>>, selectMode: MutableState<Boolean>,
                                         confirmClear: MutableState<Boolean>, names: MutableState<List<String>>) {
    // The loop walks a set built before it starts, so toggling each word out of the stored book
    // does not change what is being iterated.
    for (w in WordPrefs.favsOf(currentBook.value).toSet()) WordPrefs.toggleFavIn(currentBook.value, w)
    refreshFavs(currentBook, favs)
    // Selection, select mode and the dialog flag are all reset together, leaving the screen as
    // after a book switch.
    selected.value = emptySet()
    selectMode.value = false
    confirmClear.value = false
    ToastUtil.show(context, "已清空「${names.value[currentBook.value]}」")
}

// 多选三次确认：每点一次步数 +1，第 3 次确定后才真正删除
internal fun requestDelete(selected: MutableState<Set<String>>, confirmDeleteStep: MutableState<Int>, context: Context,
                           currentBook: MutableState<Int>, favs: MutableState<Set<String>>) {
    // Returns without advancing when nothing is selected, so the dialog stays on its current step.
    if (selected.value.isEmpty()) return
    // Traced: the dialog opens at step 1; 确定 makes it 2, then 3, and the third 确定 makes it 4,
    // which resets the step to 0 and deletes.
    confirmDeleteStep.value += 1
    if (confirmDeleteStep.value >= 4) {
        // The step is reset before deleting so the dialog goes away in the same update as the
        // deletion.
        confirmDeleteStep.value = 0
        deleteSelected(context, currentBook, favs, selected)
    }
}


/** 搜索结果单行：+ 归入当前本，再点移出。*/
@Composable
internal fun ResultRow(entry: WordEntry, faved: Boolean, onToggle: () -> Unit) {
    // The background is drawn before the padding so the rounded surface spans the whole row, with
    // the text inset inside it.
    Row(
        modifier = Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surface, RoundedCornerShape(12.dp)).padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // weight(1f) gives the word and meaning the remaining width so the toggle button stays at
        // the right edge; the meaning is hidden when coreMeaning returns blank and is cut to one
        // line otherwise.
        Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
            Text(entry.word, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.onSurface)
            val cn = coreMeaning(entry)
            if (cn.isNotBlank()) Text(cn, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        TextButton(onClick = onToggle) {
            // The faved flag picks both the label and its colour; the same onToggle serves for
            // adding and removing.
            Text(if (faved) "" else "+", color = if (faved) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface, fontWeight = FontWeight.Bold)
        }
    }
}

/** 收藏列表单行（勾选模式下显勾选框，轻点整行勾选）。*/
@Composable
internal fun FavRow(entry: WordEntry?, word: String, selected: Boolean, multi: Boolean, onToggle: () -> Unit) {
    // The row is clickable only in select mode, and clickable comes before padding so the whole
    // padded row receives taps.
    Row(
        modifier = Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surface, RoundedCornerShape(12.dp)).clickable(enabled = multi, onClick = onToggle).padding(horizontal = 6.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        if (multi) {
            // The checkbox ignores the new value it is given and calls onToggle, so the checked
            // state always comes from the caller's selected flag.
            Checkbox(checked = selected, onCheckedChange = { onToggle() })
        }
        Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
            // The word comes from the word parameter, so it still shows when entry is null because
            // the word is not in the loaded list.
            Text(word, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.onSurface)
            val cn = coreMeaning(entry)
            if (cn.isNotBlank()) Text(cn, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}

/** 单词本选项卡：显示名 / 词数 / 重命名。*/
@Composable
internal fun RowScope.BookTab(name: String, count: Int, selected: Boolean, onClick: () -> Unit, onRename: () -> Unit) {
    // As a RowScope extension the tab can use weight(1f), so the tabs share the row width equally;
    // clip comes before background and clickable so both the colour and the touch area follow the
    // rounded shape.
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
        // Vertical padding is set to 0 and horizontal padding to 4.dp so the button fits the
        // narrow tab.
        TextButton(
            onClick = onRename,
            contentPadding = PaddingValues(horizontal = 4.dp, vertical = 0.dp),
        ) { Text("重命名") }
    }
}

@Composable
internal fun SortChip(label: String, selected: Boolean, onClick: () -> Unit) {
    // Selected chips use primary and onPrimary colours with bold text; clip precedes background
    // and clickable so the rounded shape bounds both.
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
internal fun ImportCard(title: String, onClick: () -> Unit) {
    // The whole card is the tap target; the 导入 › text is a plain label with no handler of its own.
    Card(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline),
    ) {
        Row(modifier = Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) pushes 导入 › to the right edge and lets the title take the rest of the
            // width.
            Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurface)
            Text("导入 ›", style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.primary)
        }
    }
}
