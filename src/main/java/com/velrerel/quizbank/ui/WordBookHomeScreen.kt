/*
 * Builds the word-book home screen in Jetpack Compose, along with a plain list of the built-in
 * books. The book selector joins the built-in WORD_BOOKS with four self-made books whose titles
 * and counts are read from WordPrefs. WordBookHomeScreen keeps the chosen book id in state. Each
 * change of that id reloads the book's entries on the IO dispatcher and then its spaced-repetition
 * stats, and a second effect derives exam-mode counts from WordPrefs once the entries are loaded.
 * The buttons report a book id and a mode string through onStart, which the route wrapper turns
 * into a navigation route.
 */
package com.velrerel.quizbank.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import android.content.Context
import androidx.navigation.NavHostController
import com.velrerel.quizbank.currentEntry
import com.velrerel.quizbank.data.SrsScheduler
import com.velrerel.quizbank.data.db.UserDb
import com.velrerel.quizbank.data.ToastUtil
import com.velrerel.quizbank.data.WORD_BOOKS
import com.velrerel.quizbank.data.WORD_VERSES
import com.velrerel.quizbank.data.WordBook
import com.velrerel.quizbank.data.WordEntry
import com.velrerel.quizbank.data.WordPrefs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 每日签到用词 */
val SIGN_WORDS = listOf("utopia", "serendipity", "bliss", "grace", "aurora", "hope", "harbor", "voyage")

/** 可选词本：内置 + 4 本自制（名称取自 WordPrefs） */
private fun selectorItems(): List<WordBook> = WORD_BOOKS + (0..3).map { i ->
    WordBook(
        id = "self$i",
        title = WordPrefs.selfNameOf(i),
        subtitle = if (i == 0) "生词本" else "自制单词本",
        asset = "words_all.jsonz",
        count = WordPrefs.favsOf(i).size,
        vip = false,
    )
}

/**
 * Looks the id up in a freshly built selector list, so self-book titles and counts reflect
 * WordPrefs at call time; an id not in the list, such as "self7" when only self0 to self3 exist,
 * falls back to the first built-in book, which requires WORD_BOOKS to be non-empty.
 */
internal fun resolveBook(bookId: String): WordBook =
    selectorItems().find { it.id == bookId } ?: WORD_BOOKS.first()

/** 路由 word_books：词书列表，点选进入该书首页 */
@Composable
internal fun wordBooksScreen(nav: NavHostController) =
    Scaffold(topBar = { QuizTopBar("选择词书", onBack = { nav.popBackStack() }) }, containerColor = MaterialTheme.colorScheme.background) { pad ->
        Column(Modifier.fillMaxSize().padding(pad).verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Only built-in books are listed here. Tapping one stores it as the last book before
            // navigating, so the home route can fall back to it when no book argument is present.
            WORD_BOOKS.forEach { b ->
                Card(Modifier.fillMaxWidth().clickable { WordPrefs.setLastBookId(b.id); nav.navigate("word_home/${b.id}") }, shape = RoundedCornerShape(12.dp),
                    colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)) {
                    Column(Modifier.padding(16.dp)) {
                        Text(b.title, color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                        // The count shown is the WordBook's declared count, not a count of loaded
                        // entries.
                        Text("${b.subtitle} · ${b.count} 词", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
                    }
                }
            }
        }
    }

/** 路由 word_home/{book} */
@Composable
internal fun wordHomeScreen(nav: NavHostController) = WordBookHomeScreen(
    bookId = currentEntry().arguments?.getString("book") ?: WordPrefs.lastBookId,
    onBack = { nav.popBackStack() },
    onStart = { b, m -> nav.navigate("word/$b/${m ?: "study"}") },
    onOpenFav = { nav.navigate("word_fav/$it") },
    onOpenReport = { nav.navigate("word_report/$it") },
    onOpenMastered = { nav.navigate("word_mastered/$it") },
    onOpenSelfBank = { nav.navigate("word_self_bank") },
)

/** 学习进度统计：已学（学习中 + 复习中 + 已掌握）与当前到期待复习数 */
private suspend fun loadStats(ctx: Context, entries: List<WordEntry>, bookId: String): BookStats {
    // A scheduler is built over the user database DAO and loaded for this book, limited to the
    // words of the given entries; the stats and due list below are read after that load.
    val sched = SrsScheduler(UserDb.get(ctx).dao())
    sched.load(ctx, bookId, entries.map { it.word })
    // Learned sums the learning, review and mastered counts, so with 3 learning, 5 review and 2
    // mastered the card shows 10.
    val s = sched.stats()
    // Due is the number of reviews the scheduler reports as due at the current wall-clock time in
    // milliseconds.
    return BookStats(due = sched.dueReviews(System.currentTimeMillis()).size, learned = s.learning + s.review + s.mastered)
}

/** 听音选择开关卡 */
@Composable
private fun listenSelectCardContent(on: Boolean, onChange: (Boolean) -> Unit) {
    // Stateless: the caller owns the switch value and persists it in the change callback.
    Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        QhIcon(QhIcons.Headphones, size = IconSize.Normal, tint = MaterialTheme.colorScheme.primary)
        Text("听音选择", Modifier.weight(1f).padding(start = 8.dp), color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.bodyMedium)
        Switch(checked = on, onCheckedChange = onChange)
    }
}

/** 每日签到卡 */
@Composable
private fun signedCardContent(signed: Boolean) {
    // The total sign-in count is read straight from WordPrefs during composition, so it shows a
    // new value only when this card recomposes, for example when the signed flag flips after a
    // successful sign-in.
    Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp).height(48.dp), verticalAlignment = Alignment.CenterVertically) {
        QhIcon(QhIcons.Calendar, size = IconSize.Normal, tint = MaterialTheme.colorScheme.primary)
        Column(Modifier.weight(1f).padding(start = 8.dp)) {
            Text(if (signed) "今日已签到" else "每日签到", color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.bodyMedium)
            Text("累计 ${WordPrefs.signCount} 天", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
        }
    }
}

/**
 * 单词本首页：顶部切换单词本，可切换「学习模式 / 应试模式」，
 * 下方为功能入口与自制单词本入口。
 */
@Composable
fun WordBookHomeScreen(
    bookId: String,
    onBack: () -> Unit,
    onStart: (String, String?) -> Unit,
    onOpenFav: (String) -> Unit = {},
    onOpenReport: (String) -> Unit = {},
    onOpenMastered: (String) -> Unit = {},
    onOpenSelfBank: () -> Unit = {},
) {
    // Seeded from bookId only once, because remember has no key; later changes to the bookId
    // parameter are ignored, and only the selector changes this value afterwards.
    var curBookId by remember { mutableStateOf(bookId) }   // 随顶部选择器切换
    // Re-resolved only when curBookId changes, so an unknown id shows the first built-in book's
    // title and buttons while curBookId keeps the raw id.
    val book = remember(curBookId) { resolveBook(curBookId) }
    val context = LocalContext.current
    // 进入即显示，读取在 IO 线程异步完成
    var stats by remember { mutableStateOf<BookStats?>(null) }
    // Stays null until the exam effect runs with loaded entries; until then the stat card shows 0
    // learned and 0 due.
    var examStats by remember { mutableStateOf<BookStats?>(null) }
    // 当前词本词条——随词本一起在 IO 线程加载
    var allEntries by remember { mutableStateOf<List<WordEntry>>(emptyList()) }
    // One verse is drawn each time the screen enters composition and is kept across
    // recompositions; random() throws if WORD_VERSES is empty.
    val verse = remember { WORD_VERSES.random() }
    var showReviewPrompt by remember { mutableStateOf(false) }
    // Both flags start from WordPrefs, and the click handlers below update the local state and the
    // stored value together.
    var listenSel by remember { mutableStateOf(WordPrefs.listenSelect) }
    var signed by remember { mutableStateOf(WordPrefs.isSignedToday()) }
    // Not persisted, so the screen opens in exam mode every time.
    var examMode by remember { mutableStateOf(true) }      // 默认应试
    var menuExpanded by remember { mutableStateOf(false) }

    // Keyed on curBookId: switching books cancels any load still running for the previous book and
    // starts a fresh one, so a late result from the old book is not assigned.
    LaunchedEffect(curBookId) {
        // 切换词本时先清空旧数据，避免短暂显示旧统计
        stats = null
        examStats = null
        allEntries = emptyList()
        val entries = withContext(Dispatchers.IO) {
            when {
                curBookId.startsWith("self") -> {
                    // "self2" yields index 2; a suffix that is not a number falls back to index 0,
                    // the first self book.
                    val idx = curBookId.removePrefix("self").toIntOrNull() ?: 0
                    val favs = WordPrefs.favsOf(idx)
                    // Self-book entries are built from the stored word list and carry only the word.
                    favs.map { WordEntry(it) }
                }
                else -> loadWordsForBook(curBookId, context)
            }
        }
        // Entries are published before the SRS stats so the exam-mode effect, keyed on allEntries,
        // can compute its counts while loadStats is still running.
        allEntries = entries
        // Study-mode stats always come from the same entries list just loaded, so both counts
        // refer to the current book.
        stats = withContext(Dispatchers.IO) { loadStats(context, entries, curBookId) }
    }

    // 应试模式下统计应试进度（已见单词数 / 已掌握单词数）。
    // allEntries 在 IO 中加载完成后也作为 key，保证统计基于最新的词条。
    LaunchedEffect(curBookId, examMode, allEntries) {
        // An empty list, whether still loading or from an empty self book, leaves examStats null.
        // Leaving exam mode does not clear it, so the old exam counts remain until the next
        // recompute.
        if (examMode && allEntries.isNotEmpty()) {
            // Seen words are those with an exam familiarity above 0. Due words are the seen ones not
            // yet known, the words that 温故知新 asks. Both counts run in the effect's own context,
            // not on IO.
            val seen = allEntries.count { WordPrefs.examFam(it.word) > 0 }
            // Example: words a, b and c with exam familiarity 2, 0 and 1, where only a is known,
            // give seen = 2 (a and c) and due = 1 (c).
            val due = allEntries.count { WordPrefs.examFam(it.word) > 0 && !WordPrefs.isKnown(it.word) }
            examStats = BookStats(due = due, learned = seen)
        }
    }

    Scaffold(
        topBar = { QuizTopBar(title = book.title, onBack = onBack) },
        containerColor = MaterialTheme.colorScheme.background,
    ) { pad ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(pad)
                .verticalScroll(rememberScrollState())
                .padding(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(Modifier.height(4.dp))

            // ===== 顶部：切换单词本（点击弹出菜单选择）=====
            BookSelectorBar(
                currentId = curBookId,
                expanded = menuExpanded,
                onToggle = { menuExpanded = it },
                onSelect = { id -> curBookId = id; WordPrefs.setLastBookId(id) },
            )

            Spacer(Modifier.height(10.dp))

            // The card follows the mode toggle, and a null stats value for either mode displays as
            // zero.
            val current = if (examMode) examStats else stats
            LearnedStatCard(learned = current?.learned ?: 0, due = current?.due ?: 0)

            Spacer(Modifier.height(22.dp))

            // ===== 学习模式 / 应试模式 切换 =====
            ModeToggle(examMode = examMode, onStudyMode = { examMode = false }, onExamMode = { examMode = true })

            Spacer(Modifier.height(20.dp))

            // Exam mode starts "exam" or "examreview". In study mode the main button opens the
            // review prompt instead of starting study when SRS stats report at least one due word;
            // with stats still null it starts study directly.
            if (examMode) {
                // ===== 应试模式：练习 + 开始复习 =====
                Button(
                    onClick = { onStart(book.id, "exam") },
                    modifier = Modifier.fillMaxWidth().height(68.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.primary),
                ) { Text("开始听写", fontSize = 26.sp, fontWeight = FontWeight.Bold) }
                Spacer(Modifier.height(16.dp))
                OutlinedButton(
                    onClick = { onStart(book.id, "examreview") },
                    modifier = Modifier.fillMaxWidth().height(68.dp),
                ) { Text("开始复习", fontSize = 26.sp, fontWeight = FontWeight.SemiBold) }
            } else {
                // ===== 学习模式：背诵（学习）+ 开始复习 =====
                Button(
                    onClick = {
                        if ((stats?.due ?: 0) > 0) showReviewPrompt = true
                        else onStart(book.id, "study")
                    },
                    modifier = Modifier.fillMaxWidth().height(68.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.primary),
                ) { Text("开始背单词", fontSize = 26.sp, fontWeight = FontWeight.Bold) }
                Spacer(Modifier.height(16.dp))
                // A self book reviews in "selfreview" mode, as the review prompt starts it.
                OutlinedButton(
                    onClick = { onStart(book.id, if (book.id.startsWith("self")) "selfreview" else "review") },
                    modifier = Modifier.fillMaxWidth().height(68.dp),
                ) { Text("开始复习", fontSize = 26.sp, fontWeight = FontWeight.SemiBold) }
            }

            Spacer(Modifier.height(36.dp))

            Text(
                verse.en,
                modifier = Modifier.fillMaxWidth(),
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.bodyLarge,
                textAlign = TextAlign.Center,
                fontSize = 28.sp,
            )
            Spacer(Modifier.height(8.dp))
            Text(
                verse.cn,
                modifier = Modifier.fillMaxWidth(),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
                textAlign = TextAlign.Center,
                fontSize = 24.sp,
            )

            Spacer(Modifier.height(20.dp))

            // 听音选择 + 每日签到
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Card(
                    modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(12.dp),
                    colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
                ) {
                    // The local state changes first so the switch redraws at once, and the new
                    // value is persisted in the same callback.
                    listenSelectCardContent(listenSel) { listenSel = it; WordPrefs.setListenSelect(it) }
                }
                Card(
                    modifier = Modifier
                        .weight(1f)
                        .clickable {
                            // The local signed flag flips only when signIn() reports success; on
                            // failure only a toast appears, and the card text stays as it was.
                            if (WordPrefs.signIn()) {
                                signed = true
                                ToastUtil.show(context, "签到成功，获得 1 天 VIP")
                            } else {
                                ToastUtil.show(context, "今天已签到")
                            }
                        },
                    shape = RoundedCornerShape(12.dp),
                    colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
                ) {
                    signedCardContent(signed)
                }
            }

            Spacer(Modifier.height(16.dp))

            // ===== 功能入口：生/熟词本、学习报告、掌握词库 =====
            // 三列平分宽度
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // All three entries pass the current book's id, which follows the selector, so
                // they always open views for the book on screen.
                FunEntryCard(
                    modifier = Modifier.weight(1f),
                    icon = QhIcons.BookOpen,
                    label = "生/熟词本",
                    onClick = { onOpenFav(book.id) },
                )
                FunEntryCard(
                    modifier = Modifier.weight(1f),
                    icon = QhIcons.Chart,
                    label = "学习报告",
                    onClick = { onOpenReport(book.id) },
                )
                FunEntryCard(
                    modifier = Modifier.weight(1f),
                    icon = QhIcons.Star,
                    label = "掌握词库",
                    onClick = { onOpenMastered(book.id) },
                )
            }

            Spacer(Modifier.height(12.dp))

            // 自制单词本入口
            Card(
                modifier = Modifier.fillMaxWidth().clickable { onOpenSelfBank() },
                shape = RoundedCornerShape(12.dp),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
                border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The two spacers leave 34 dp of empty space before the label.
                    Spacer(Modifier.width(22.dp))
                    Spacer(Modifier.width(12.dp))
                    Text("自制单词本", modifier = Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.bodyLarge)
                    Text("▶", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyLarge)
                }
            }
            Spacer(Modifier.height(16.dp))
        }
    }

    // The dialog is drawn outside the Scaffold. Confirm starts review, using "selfreview" for self
    // books as the outlined button does, and the other button starts study. Dismissing by tapping
    // outside only closes the dialog without navigating. The count shown is the study-mode due
    // value.
    if (showReviewPrompt) {
        AlertDialog(
            onDismissRequest = { showReviewPrompt = false },
            confirmButton = {
                TextButton(onClick = {
                    showReviewPrompt = false
                    val m = if (book.id.startsWith("self")) "selfreview" else "review"
                    onStart(book.id, m)
                }) { Text("去复习") }
            },
            dismissButton = {
                TextButton(onClick = {
                    showReviewPrompt = false
                    onStart(book.id, "study")
                }) { Text("继续学习") }
            },
            title = { Text("今日已到复习时间") },
            text = { Text("${stats?.due ?: 0} 个单词等你来复习，完成复习还有宝石奖励哦") },
        )
    }
}

/** 顶部：切换单词本（提示框 + 下拉小三角） */
@Composable
private fun BookSelectorBar(
    currentId: String,
    expanded: Boolean,
    onToggle: (Boolean) -> Unit,
    onSelect: (String) -> Unit,
) {
    // Rebuilt on every recomposition, so renamed self books appear without extra state; an
    // unmatched id shows the first item, which is the same book resolveBook falls back to, because
    // built-in books come first.
    val items = selectorItems()
    val current = items.find { it.id == currentId } ?: items.first()
    Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
        Card(
            modifier = Modifier.fillMaxWidth().clickable { onToggle(true) },
            shape = RoundedCornerShape(14.dp),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                QhIcon(QhIcons.BookOpen, size = IconSize.Hero)
                Spacer(Modifier.width(10.dp))
                Text(
                    current.title,
                    modifier = Modifier.weight(1f),
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold,
                )
                Text("▾", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.titleMedium)
            }
        }
        // Anchored inside the Box holding the card, and opened by the card's click. Picking an
        // item always closes the menu, and re-picking the current book skips onSelect, so neither
        // curBookId nor the stored last book is written.
        DropdownMenu(expanded = expanded, onDismissRequest = { onToggle(false) }) {
            items.forEach { b ->
                val sel = b.id == currentId
                DropdownMenuItem(
                    text = {
                        Text(
                            b.title,
                            color = if (sel) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
                            fontWeight = if (sel) FontWeight.Bold else FontWeight.Normal,
                        )
                    },
                    onClick = {
                        onToggle(false)
                        if (!sel) onSelect(b.id)   // 仅在选了其他词本时切换
                    },
                )
            }
        }
    }
}

/** 已学习单词统计条 */
@Composable
private fun LearnedStatCard(learned: Int, due: Int) {
    // Pure display: the caller resolves null stats to zero before calling.
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.primary.copy(alpha = 0.35f)),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("已学习 ", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
            Text("$learned", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            Text(" 个单词", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
            // The praise suffix appears only when at least one word counts as learned.
            if (learned > 0) Text("，真棒！", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodyMedium)
            // The weighted spacer takes the leftover width, pushing the due count to the row's
            // end.
            Spacer(Modifier.weight(1f))
            Text("待复习 $due", color = MaterialTheme.colorScheme.secondary, style = MaterialTheme.typography.labelMedium)
        }
    }
}

/** 功能入口卡（生/熟词本 / 学习报告 / 掌握词库） */
@Composable
private fun FunEntryCard(
    icon: Int,
    label: String,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // The click handler is appended to the caller's modifier, so the weight passed by the row is
    // kept and the whole card is the touch target.
    Card(
        modifier = modifier.clickable(onClick = onClick),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(vertical = 18.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            QhIcon(icon, size = IconSize.Medium, tint = MaterialTheme.colorScheme.primary)
            Text(
                label,
                modifier = Modifier.padding(top = 6.dp),
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}

/**
 * Renders two equal-width segments on a rounded track; exactly one is highlighted, according to
 * examMode, and each segment's click calls only its own callback.
 */
@Composable
private fun ModeToggle(
    examMode: Boolean,
    onStudyMode: () -> Unit,
    onExamMode: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .padding(4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // 应试模式在左（选中主色），学习模式在右
        ModeSegment("应试模式", selected = examMode, modifier = Modifier.weight(1f), onClick = { onExamMode() })
        ModeSegment("学习模式", selected = !examMode, modifier = Modifier.weight(1f), onClick = { onStudyMode() })
    }
}

/**
 * Clipping comes before background and clickable, so both the fill and the touch ripple follow the
 * 11 dp corners, which sit inside the track's 14 dp corners and its 4 dp padding.
 */
@Composable
private fun ModeSegment(label: String, selected: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // A selected segment is filled with the surface color over the surfaceVariant track; an
    // unselected one is transparent, so the track shows through.
    val bg = if (selected) MaterialTheme.colorScheme.surface else Color.Transparent
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(11.dp))
            .background(bg)
            .clickable(onClick = onClick)
            .padding(vertical = 10.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Selection also changes the text, to the primary color in bold, so the chosen mode is
        // marked by more than the background fill.
        Text(
            label,
            color = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.titleSmall,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
        )
    }
}
