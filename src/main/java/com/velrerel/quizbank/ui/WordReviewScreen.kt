/*
 * Runs a spaced-repetition review session for one word book as a Compose screen. On first
 * composition the book's words load off the main thread, the scheduler supplies up to 20 due
 * items, and words already marked known are dropped to form the queue. Each change of serial
 * prepares a question for the queue head. An answer switches to feedback and saves progress, and
 * next advances the queue until it is empty and the result view appears. The top-level pick and
 * onNext repeat the in-screen answer and advance flow, with each piece of state passed in
 * explicitly.
 */
package com.velrerel.quizbank.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velrerel.quizbank.data.SrsScheduler
import com.velrerel.quizbank.data.ToastUtil
import com.velrerel.quizbank.data.WordEntry
import com.velrerel.quizbank.data.WordExample
import com.velrerel.quizbank.data.WordPrefs
import com.velrerel.quizbank.data.WordProgress
import com.velrerel.quizbank.data.db.UserDb
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.random.Random

/** 单词复习：SRS 到期队列，题型按序循环轮换（看词想义→看词选义→看义想词→听音选义，听音选义需开启） */
@Composable
fun WordReviewScreen(book: String, onBack: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Remembered so the same scheduler, with the progress it loaded, survives recomposition;
    // submit saves answers through it.
    val scheduler = remember { SrsScheduler(UserDb.get(ctx).dao()) }
    val audio = rememberWordAudio()
    var entries by remember { mutableStateOf<Map<String, WordEntry>>(emptyMap()) }
    var allEntries by remember { mutableStateOf<List<WordEntry>>(emptyList()) }
    var groupWords by remember { mutableStateOf<List<String>>(emptyList()) }
    // The head of this list is always the word on screen, so every question, answer and action
    // reads queue.firstOrNull().
    val queue = remember { mutableStateListOf<WordProgress>() }
    // Stack of words already moved past, newest last, popped by prevWord.
    val history = remember { mutableStateListOf<String>() }
    var loaded by remember { mutableStateOf(false) }
    var finished by remember { mutableStateOf(false) }
    var empty by remember { mutableStateOf(false) }
    // Each change reruns the question effect, and its value also picks the question type.
    var serial by remember { mutableStateOf(0) }
    var type by remember { mutableStateOf(RevType.RECALL) }
    var phase by remember { mutableStateOf(RevPhase.QUESTION) }
    var options by remember { mutableStateOf<List<String>>(emptyList()) }
    var correctOption by remember { mutableStateOf("") }
    var lastCorrect by remember { mutableStateOf(false) }
    // Index into exList of the example being played; -1 means none.
    var playingIndex by remember { mutableStateOf(-1) }
    var exList by remember { mutableStateOf<List<WordExample>>(emptyList()) }
    var detailWord by remember { mutableStateOf<String?>(null) }
    var spellWord by remember { mutableStateOf<String?>(null) }
    var issueWord by remember { mutableStateOf<String?>(null) }
    // Wrong answers per word, for example an entry apple mapped to 2 after two misses.
    var wrongCount by remember { mutableStateOf<Map<String, Int>>(emptyMap()) }
    var totalQuestions by remember { mutableStateOf(0) }
    var correctCount by remember { mutableStateOf(0) }
    // Captured once at first composition; elapsed is measured from here when the queue runs out.
    val startTime = remember { System.currentTimeMillis() }
    var elapsed by remember { mutableStateOf(0L) }

    // Keyed on book, so opening another book reloads everything.
    LaunchedEffect(book) {
        val es = withContext(Dispatchers.IO) { loadWordsForBook(book, ctx) }
        allEntries = es
        entries = es.associateBy { it.word }
        scheduler.load(ctx, book, es.map { it.word })
        // The cap of 20 applies before the known-word filter, so the queue can hold fewer than 20
        // words.
        val due = scheduler.dueReviews(System.currentTimeMillis()).take(20)
        // groupWords uses the unfiltered due list. If every due word is already known, the queue
        // is empty and so is the session.
        queue.clear(); queue.addAll(due.filter { !WordPrefs.isKnown(it.word) })   // 复习入口二次过滤：已是熟词不再复习
        groupWords = due.map { it.word }
        // Turning loaded to true is what first triggers the question effect through its key.
        empty = queue.isEmpty(); loaded = true; serial = 0
    }

    // 出题：按 serial 轮换题型，准备选项并播放发音
    LaunchedEffect(serial, loaded) {
        // The effect also runs once before loading finishes; it does nothing until then.
        if (!loaded) return@LaunchedEffect
        // An empty queue ends the session here; with startTime 1000 and now 61000, elapsed becomes
        // 60000 ms.
        val w = queue.firstOrNull() ?: run { finished = true; elapsed = System.currentTimeMillis() - startTime; return@LaunchedEffect }
        // Indexes RevType in declaration order: with listening on, serial 5 gives index 1; with it
        // off, 5 % 3 gives index 2, so only the first three declared types ever appear.
        type = if (WordPrefs.listenSelect) RevType.values()[serial % 4] else RevType.values()[serial % 3]
        phase = RevPhase.QUESTION; playingIndex = -1; lastCorrect = false; detailWord = null
        val e = entries[w.word]
        when (type) {
            // Recall has no choices, so options and correctOption keep their earlier values and go
            // unused.
            RevType.RECALL -> audio.playWord(e?.word ?: w.word, e?.audioEn ?: "")
            // This type plays no sound, so the answer word isn't spoken before it is chosen.
            RevType.SELECT_EN -> { correctOption = e?.word ?: ""; options = e?.let { buildEnOptions(it, allEntries) } ?: emptyList() }
            // If the word has no entry, options stay empty and correctOption comes from
            // coreMeaning(null).
            RevType.SELECT_CN -> { correctOption = coreMeaning(e); options = e?.let { buildCnOptions(it, allEntries) } ?: emptyList(); audio.playWord(e?.word ?: w.word, e?.audioEn ?: "") }
            RevType.LISTEN_SELECT -> { correctOption = coreMeaning(e); options = e?.let { buildCnOptions(it, allEntries) } ?: emptyList(); audio.playWord(e?.word ?: w.word, e?.audioEn ?: "") }
        }
        // Counts every prepared question, so a word brought back by prevWord is counted again.
        totalQuestions++
    }

    // 提交作答：判分→SRS→例句桥接→进入反馈
    fun submit(correct: Boolean) {
        // Blocks a second answer to a question that is already showing feedback.
        if (phase == RevPhase.FEEDBACK) return
        val w = queue.firstOrNull() ?: return
        val e = entries[w.word]
        lastCorrect = correct
        // A miss adds one to the word's count, starting from 0 when the word has no entry yet.
        if (correct) correctCount++ else wrongCount = wrongCount + (w.word to (wrongCount[w.word] ?: 0) + 1)
        w.answer(correct, System.currentTimeMillis())
        // Runs in the composition scope, so the save is cancelled if the screen leaves composition
        // first.
        scope.launch { scheduler.save(w) }
        audio.playWord(e?.word ?: w.word, e?.audioEn ?: "")
        val pool = e?.examples ?: emptyList()
        // Examples whose text differs only in letter case count once, keeping the first; at most
        // three are shown, in shuffled order, and one of them is picked at random to play.
        val uniq = pool.distinctBy { it.en.lowercase() }
        exList = uniq.take(3).shuffled()
        if (exList.isNotEmpty()) { playingIndex = exList.indices.random(Random); audio.playExample(exList[playingIndex].en, exList[playingIndex].audio) } else playingIndex = -1
        phase = RevPhase.FEEDBACK
    }

    // 选项作答：越界的下标忽略
    fun pick(i: Int) {
        if (i >= 0 && i < options.size) submit(options[i] == correctOption)
    }

    // Replays the tapped example; an index outside the list is ignored.
    fun playExampleAt(i: Int) {
        val ex = exList.getOrNull(i) ?: return
        playingIndex = i
        audio.playExample(ex.en, ex.audio)
    }

    fun next() {
        // Only advances from feedback, so a tap during a question does nothing.
        if (phase != RevPhase.FEEDBACK) return
        // Read before advanceQueue, which receives the queue and may change its head.
        val w = queue.firstOrNull()?.word
        advanceQueue(queue, lastCorrect)
        if (w != null) history.add(w)                                     // 推入历史栈供「上一词」回看
        // Bumping serial reruns the question effect for the new head.
        if (queue.isEmpty()) { finished = true; elapsed = System.currentTimeMillis() - startTime } else serial++
    }

    // 上一词：从历史栈取回，若仍在队列中则移到队首重新出题
    fun prevWord() {
        if (history.isEmpty()) {
            ToastUtil.show(ctx, "没有上一个单词")
            return
        }
        // The entry is popped even when the word has left the queue, so repeated presses keep
        // walking further back.
        val w = history.removeAt(history.lastIndex)
        val p = queue.firstOrNull { it.word == w }
        if (p != null) {
            queue.remove(p)
            queue.add(0, p)
            // Leaves feedback at once, before the question effect runs again for the word.
            phase = RevPhase.QUESTION
            serial++
        } else {
            ToastUtil.show(ctx, "上一个词已学完")
        }
    }

    // 双击返回退出
    val backArmed = remember { mutableStateOf(false) }
    // The first press arms a 2000 ms window, and a second press inside it leaves the screen.
    fun handleBack() {
        if (backArmed.value) onBack() else {
            backArmed.value = true
            ToastUtil.show(ctx, "再返回一次退出复习")
            scope.launch { delay(2000); backArmed.value = false }
        }
    }
    val canBack = loaded && !finished && !empty
    // Only active during a running session; while loading, on the empty screen or on the result
    // view, system back gets its default handling.
    BackHandler(canBack) { handleBack() }

    val typeLabel = when (type) {
        RevType.RECALL -> "① 看词想义"
        RevType.SELECT_CN -> "② 看词选义"
        RevType.SELECT_EN -> "③ 看义想词"
        RevType.LISTEN_SELECT -> "④ 听音选义"
    }
    // Local copy, so the nullable delegated state can be smart-cast below.
    val dw = detailWord

    Scaffold(topBar = { QuizTopBar("复习", onBack = { handleBack() }) }, containerColor = MaterialTheme.colorScheme.background) { inner ->
        if (dw != null) {
            // 详情页接管内容区
            WordDetailScreen(dw, entries, allEntries, audio, { detailWord = null }) {
                // The first callback only closes the detail view; this one also moves on when the
                // answer was already given.
                detailWord = null
                if (phase == RevPhase.FEEDBACK) next()   // 反馈阶段回来 → 直接进下一词
            }
        } else when {
            !loaded -> Box(Modifier.fillMaxSize().padding(inner), Alignment.Center) { CircularProgressIndicator() }
            empty -> Column(Modifier.fillMaxSize().padding(inner), Arrangement.Center, Alignment.CenterHorizontally) {
                Text("今天没有到期需要复习的词 ", style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.onSurface); Spacer(Modifier.height(16.dp))
                Button(onClick = onBack) { Text("返回") }
            }
            finished -> WordResultView("复习完成", groupWords, wrongCount, totalQuestions, correctCount, elapsed, onBack, Modifier.padding(inner))
            else -> {
                val cur = queue.firstOrNull()
                // Keyed on the head word, so the favourite mark is read again whenever the word
                // changes.
                var fav by remember(cur?.word) { mutableStateOf(cur?.word?.let { WordPrefs.isFav(it) } ?: false) }
                Column(Modifier.fillMaxSize().padding(inner), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    Column {
                        Row(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                            Text("复习 $typeLabel · 剩 ${queue.size} 词", Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelLarge)
                            SpeedGearButton()   // 语速设置
                        }
                        if (cur != null) {
                            // 功能栏：上一词 / 生词本 / 熟词 / 拼写 / 纠错 / 详情
                            Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceEvenly) {
                                FunIcon("←", "上一词", MaterialTheme.colorScheme.onSurfaceVariant) { prevWord() }
                                FunIcon(if (fav) "●" else "○", "生词本", if (fav) Color(0xFFF2A93B) else MaterialTheme.colorScheme.onSurfaceVariant) { fav = WordPrefs.toggleFav(cur.word); ToastUtil.show(ctx, if (fav) "已加入生词本" else "已取消收藏") }
                                // The queue is left as it is; the known-word filter at load time
                                // keeps this word out of later sessions.
                                FunIcon("熟", "熟词") { WordPrefs.markKnown(cur.word); ToastUtil.show(ctx, "已加入熟词，后续不再出现") }
                                FunIcon("abc", "拼写") { spellWord = cur.word }
                                FunIcon("纠", "纠错") { issueWord = cur.word }
                                FunIcon("详", "详情") { detailWord = cur.word }
                            }
                        }
                    }
                    if (cur != null) {
                        val e = entries[cur.word]
                        when (phase) {
                            RevPhase.QUESTION -> when (type) {
                                RevType.RECALL -> RecallQuestion(e, cur, onShow = { phase = RevPhase.REVEALED })
                                // The trailing callback records a wrong answer directly, without
                                // choosing an option.
                                RevType.SELECT_CN -> WordChoiceQuestion(e, cur.word, options, ::pick, { submit(false) })
                                RevType.LISTEN_SELECT -> ListenSelectQuestion(e, cur.word, options, ::pick, { audio.playWord(e?.word ?: cur.word, e?.audioEn ?: "") }, { submit(false) })
                                RevType.SELECT_EN -> WordReverseQuestion(e, options, ::pick)
                            }
                            // The self-rating from the reveal goes through submit like a chosen
                            // option.
                            RevPhase.REVEALED -> RecallReveal(e, cur, onSelfRate = { known -> submit(known) })
                            // Pressing the next button here calls next, which only acts while in
                            // feedback.
                            RevPhase.FEEDBACK -> FeedbackColumn(e, cur, lastCorrect, "下一题", exList, playingIndex,
                                ::playExampleAt,
                                { audio.playWord(e?.word ?: cur.word, e?.audioEn ?: "") },
                                ::next)
                        }
                    }
                }
            }
        }
    }
    // Drawn after the Scaffold, so these dialogs appear over whichever content is showing.
    spellWord?.let { w -> SpellDialog(w, entries[w]) { spellWord = null } }
    issueWord?.let { w -> ReportIssueDialog(w) { issueWord = null } }
}

/** 看词想义：先自己回忆，再点按钮查看释义 */
@Composable
fun RecallQuestion(entry: WordEntry?, progress: WordProgress, onShow: () -> Unit) {
    // Scores nothing; onShow only flips the caller's phase to the reveal step.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Spacer(Modifier.height(12.dp))
        Text("① 看词想义 · 先自己回忆", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
        Spacer(Modifier.height(12.dp))
        WordHeader(entry, progress.word)
        Spacer(Modifier.height(32.dp))
        Button(onClick = onShow, modifier = Modifier.fillMaxWidth().height(52.dp), colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.primary)) { Text("查看释义") }
    }
}

/** 看词想义揭晓：展示释义后自评认识 / 不认识 */
@Composable
fun RecallReveal(entry: WordEntry?, progress: WordProgress, onSelfRate: (Boolean) -> Unit) {
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Spacer(Modifier.height(12.dp))
        WordHeader(entry, progress.word)
        Spacer(Modifier.height(16.dp))
        // Shows the result of coreCn on the Chinese meaning, using an empty string when there is
        // no entry.
        Text(coreCn(entry?.cn ?: ""), color = MaterialTheme.colorScheme.onSurface, textAlign = TextAlign.Center, lineHeight = 26.sp, style = MaterialTheme.typography.titleMedium)
        if (!entry?.en.isNullOrBlank()) {
            Spacer(Modifier.height(10.dp))
            // The non-null assertion holds because isNullOrBlank was false, which rules out a null
            // entry.
            Text(entry!!.en, color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center, lineHeight = 22.sp, style = MaterialTheme.typography.bodyMedium)
        }
        Spacer(Modifier.height(32.dp))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            // The result is reported through onSelfRate as a plain Boolean: true for 认识 and false
            // for 不认识.
            Button(onClick = { onSelfRate(true) }, modifier = Modifier.weight(1f).height(52.dp), colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.primary)) { Text("认识") }
            OutlinedButton(onClick = { onSelfRate(false) }, modifier = Modifier.weight(1f).height(52.dp)) { Text("不认识") }
        }
    }
}

/** 状态持有版 pick / onNext（PickAnswer*、NextQuestionHandler 用）：流程同屏内 pick→submit 与 next。 */
internal fun pick(
    options: MutableState<List<String>>, correctOption: MutableState<String>, queue: SnapshotStateList<WordProgress>,
    scope: CoroutineScope, audio: WordAudio?, phase: MutableState<RevPhase>, entries: MutableState<Map<String, WordEntry>>,
    lastCorrect: MutableState<Boolean>, correctCount: MutableState<Int>, wrongCount: MutableState<Map<String, Int>>,
    scheduler: SrsScheduler, exList: MutableState<List<WordExample>>, playingIndex: MutableState<Int>, i: Int,
) {
    // Folds the index bound check from the in-screen pick and the feedback guard from submit into
    // one early return.
    if (i < 0 || i >= options.value.size || phase.value == RevPhase.FEEDBACK) return
    val w = queue.firstOrNull() ?: return
    val e = entries.value[w.word]
    val correct = options.value[i] == correctOption.value
    lastCorrect.value = correct
    // Same counting as submit: one more for correctCount or one more for this word in wrongCount.
    if (correct) correctCount.value++ else wrongCount.value = wrongCount.value + (w.word to (wrongCount.value[w.word] ?: 0) + 1)
    w.answer(correct, System.currentTimeMillis())
    scope.launch { scheduler.save(w) }
    // With a null audio, scoring and feedback still happen without sound.
    audio?.playWord(e?.word ?: w.word, e?.audioEn ?: "")
    exList.value = (e?.examples ?: emptyList()).distinctBy { it.en.lowercase() }.take(3).shuffled()
    // Uses the default Random, where the in-screen submit passes Random explicitly; -1 marks an
    // empty example list.
    playingIndex.value = if (exList.value.isNotEmpty()) exList.value.indices.random() else -1
    // Passes the chosen index on to playExampleAt, which also receives -1 when there are no
    // examples.
    playExampleAt(audio, exList, playingIndex, playingIndex.value)
    phase.value = RevPhase.FEEDBACK
}

/**
 * Mirrors the in-screen next: only acts in feedback, records the head word in history before
 * advanceQueue, then either finishes with the elapsed time or bumps serial to ask the next
 * question.
 */
internal fun onNext(
    queue: SnapshotStateList<WordProgress>, history: SnapshotStateList<String>, startTime: Long,
    phase: MutableState<RevPhase>, lastCorrect: MutableState<Boolean>, finished: MutableState<Boolean>,
    elapsed: MutableState<Long>, serial: MutableState<Int>,
) {
    if (phase.value != RevPhase.FEEDBACK) return
    val w = queue.firstOrNull()?.word
    advanceQueue(queue, lastCorrect.value)
    if (w != null) history.add(w)
    if (queue.isEmpty()) { finished.value = true; elapsed.value = System.currentTimeMillis() - startTime } else serial.value++
}
