/*
 * Runs a Compose word-study session. The router picks the study, review or exam screen from the
 * back-stack arguments. The study screen loads a book's words and builds a group of at most ten
 * words, in-progress ones first. It then quizzes whichever word heads a snapshot queue. Answers
 * pass through pick or answer, which update the counters and the word's SrsScheduler progress,
 * launch a save and switch to feedback. onNext then advances the queue, records history and bumps
 * serial, which reruns the effect that builds the next question, and finishing the group moves the
 * book's stored study index past the last word examined.
 */
package com.velrerel.quizbank.ui

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.input.pointer.pointerInput
import androidx.navigation.NavHostController
import com.velrerel.quizbank.currentEntry

import com.velrerel.quizbank.data.SrsScheduler
import com.velrerel.quizbank.data.ToastUtil
import com.velrerel.quizbank.data.WordEntry
import com.velrerel.quizbank.data.WordExample
import com.velrerel.quizbank.data.WordPrefs
import com.velrerel.quizbank.data.WordProgress
import com.velrerel.quizbank.data.WordState
import com.velrerel.quizbank.data.db.UserDb

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 关数（从 0 起）对应的题型：
 * 第 0 关、第 2 关：看词选义
 * 第 1 关：看词想义（开启听音选择时改为听音选义）
 * 其余：看义想词 */
private fun qTypeOf(pass: Int): QType = when (pass) {
    0 -> QType.SELECT_CN
    // The preference is read on every call, so changing it affects the next second-pass question
    // that is built, not only a new session.
    1 -> if (WordPrefs.listenSelect) QType.LISTEN_SELECT else QType.RECALL
    2 -> QType.SELECT_CN
    else -> QType.SELECT_EN
}

/**
 * The when has no else, so the compiler requires it to cover every QType, and a new type needs a
 * label here before the file compiles.
 */
private fun qTypeName(t: QType): String = when (t) {
    QType.SELECT_CN -> "看词选义"
    QType.RECALL -> "看词想义"
    QType.SELECT_EN -> "看义想词"
    QType.LISTEN_SELECT -> "听音选义"
}

/** 路由 word/{book}/{mode}：study 学习，review/selfreview 复习，exam/examreview 应试 */
@Composable
internal fun wordPracticeScreen(nav: NavHostController) {
    val args = currentEntry().arguments
    // If the argument bundle or the book argument is missing, the last used book id is used
    // instead.
    val book = args?.getString("book") ?: WordPrefs.lastBookId
    val onBack: () -> Unit = { nav.popBackStack() }
    // A missing or unrecognised mode falls through to the study screen.
    when (val mode = args?.getString("mode")) {
        "review", "selfreview" -> WordReviewScreen(book, onBack)
        "exam", "examreview" -> WordExamScreen(book, mode == "examreview", onBack)
        else -> WordStudyScreen(book, onBack)
    }
}

/** 背单词主流程：
 * ① 进入时先取回进行中的词，不足 10 个再从上次位置往后补新词，组成本组单词本。
 * ② 每个词按连续答对次数决定关数与题型，答完进入反馈，再跳下一词。
 * ③ 队列清空即本组完成，显示结果页。 */
@Composable
fun WordStudyScreen(book: String, onBack: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Remembered for the life of this composition, so the progress it loads in the first effect is
    // the same progress that answer mutates and saves.
    val scheduler = remember { SrsScheduler(UserDb.get(ctx).dao()) }
    val audio = rememberWordAudio()

    // Built with associateBy, so if a book lists the same word twice, the later entry wins.
    var entries by remember { mutableStateOf<Map<String, WordEntry>>(emptyMap()) }
    var allEntries by remember { mutableStateOf(listOf<WordEntry>()) }
    // Holds every picked word for the result page, including words already marked known; the queue
    // excludes those.
    var groupWords by remember { mutableStateOf(listOf<String>()) }
    val queue = remember { mutableStateListOf<WordProgress>() } // 进行中的单词本流（先进行中，后补新词）
    val history = remember { mutableStateListOf<String>() } // 本组已答过的词（「上一词」回退用）
    var loaded by remember { mutableStateOf(false) }

    var finished by remember { mutableStateOf(false) }
    // Incremented to rerun the question effect, even when the head of the queue is still the same
    // word.
    var serial by remember { mutableStateOf(0) }
    var phase by remember { mutableStateOf(StudyPhase.QUESTION) }
    var qtype by remember { mutableStateOf(QType.SELECT_CN) }
    var options by remember { mutableStateOf(listOf<String>()) }
    var correctOption by remember { mutableStateOf("") }
    var lastCorrect by remember { mutableStateOf(false) }
    // -1 means no example is marked as playing.
    var playingIndex by remember { mutableStateOf(-1) }
    var exList by remember { mutableStateOf(listOf<WordExample>()) }
    var detailWord by remember { mutableStateOf<String?>(null) }
    var spellWord by remember { mutableStateOf<String?>(null) }
    var issueWord by remember { mutableStateOf<String?>(null) }
    // Always within 1..4 once set by the question effect and shown as "n/4"; stepNow - 1 is the
    // pass passed to qTypeOf.
    var stepNow by remember { mutableStateOf(1) }
    // 每个词的答错次数。
    var wrongCount by remember { mutableStateOf(mapOf<String, Int>()) }
    var totalQuestions by remember { mutableStateOf(0) }
    var correctCount by remember { mutableStateOf(0) }
    // Taken at first composition, so elapsed also includes the time spent loading the book.
    val startTime = remember { System.currentTimeMillis() }
    var elapsed by remember { mutableStateOf(0L) }
    // 本轮在全局词库里最后检查到的下标：本组完成后断点推进到它的下一个。
    var roundEndPos by remember { mutableStateOf(-1) }
    // 返回二次确认：首次返回武装 2 秒，期间再次返回才退出。
    var backArmed by remember { mutableStateOf(false) }

    LaunchedEffect(book) {
        // Loading the book runs off the main thread; the state writes that follow run back in the
        // effect's context.
        val all = withContext(Dispatchers.IO) { loadWordsForBook(book, ctx) }
        allEntries = all
        entries = all.associateBy { it.word }
        // 进入时读取 WordProgress：优先捞回【进行中】，不够 10 个再取新词补位，组成单词本。
        scheduler.load(ctx, book, all.map { it.word })
        val inProgress = scheduler.inProgress()
        // 从上次背到的位置继续往下取。
        val startPos = WordPrefs.studyIndex(book)
        // 进行中的词排最前，不足 10 个才用新词补位。
        val room = (10 - inProgress.size).coerceAtLeast(0)
        // Starts one before startPos, so if the loop examines nothing, endPos + 1 equals startPos.
        var endPos = startPos - 1
        val newProgs = buildList {
            // endPos 记录最后检查到的下标。
            for (i in startPos until all.size) {
                // The size check runs before endPos moves, so endPos is the last index actually
                // examined. With room at 0 the loop stops at once and endPos stays before startPos.
                if (size >= room) break
                endPos = i
                // 只收 NEW 状态的新词。
                val wp = scheduler.progressOf(all[i].word) ?: continue
                if (wp.state == WordState.NEW) add(wp)
            }
        }
        // Example: 7 in-progress words plus up to 3 new words, never more than ten in total.
        val picked = inProgress.take(10) + newProgs
        queue.clear()
        // Known words are dropped only here; clearing the old queue first keeps a rerun for
        // another book from mixing groups.
        queue.addAll(picked.filter { !WordPrefs.isKnown(it.word) })
        groupWords = picked.map { it.word }
        roundEndPos = endPos
        loaded = true
        // Resetting serial together with loaded = true triggers the question effect for the new
        // head word.
        serial = 0
    }

    // 本组完成后把全局断点推进到本轮最后检查的下标之后。
    LaunchedEffect(finished) {
        // Example: startPos 5 with NEW words found at 5, 7 and 8 gives endPos 8, so the next group
        // starts at 9. With room 0 and startPos 0, endPos stays -1 and the index is left alone.
        if (finished && roundEndPos >= 0) WordPrefs.setStudyIndex(book, roundEndPos + 1)
    }

    // serial 或 loaded 变化时载入队首词出题。
    LaunchedEffect(serial, loaded) {
        // Before the book finishes loading, the queue is still empty and would otherwise be taken
        // as a finished group.
        if (!loaded) return@LaunchedEffect
        val cur = queue.firstOrNull()
        // Reached at once if every picked word was already known, which leads straight to the
        // result page.
        if (cur == null) {
            finished = true
            elapsed = System.currentTimeMillis() - startTime
            return@LaunchedEffect
        }
        phase = StudyPhase.QUESTION
        playingIndex = -1
        lastCorrect = false
        detailWord = null // 切题时关闭详情
        // May be null for a word missing from this book; then both option lists are empty and
        // SELECT_EN's correct option is "".
        val entry = entries[cur.word]
        // 关数按连续答对次数递进（0 → 第 1 关 … 3 及以上 → 第 4 关）
        stepNow = (cur.consecutiveCorrect + 1).coerceIn(1, 4)
        qtype = qTypeOf(stepNow - 1)
        // RECALL leaves options and correctOption from the previous word unchanged; no pick path
        // reads them for that type.
        when (qtype) {
            QType.SELECT_CN, QType.LISTEN_SELECT -> {
                correctOption = coreMeaning(entry)
                options = entry?.let { buildCnOptions(it, allEntries) } ?: emptyList()
            }
            QType.SELECT_EN -> {
                correctOption = entry?.word ?: ""
                options = entry?.let { buildEnOptions(it, allEntries) } ?: emptyList()
            }
            QType.RECALL -> { /* 回想题无选项 */ }
        }
        // Counted once for each effect run that shows a word, so a word shown again through the
        // previous-word button counts again.
        totalQuestions++
        // 看义想词不自动播放发音
        if (qtype != QType.SELECT_EN) audio.playWord(entry?.word ?: cur.word, entry?.audioEn ?: "")
    }

    // 学习进行中才拦截返回键，需在 2 秒内连按两次才退出。
    BackHandler(enabled = loaded && !finished) {
        // The state setter and the current armed value are passed in, so handleBack works on this
        // screen's backArmed.
        handleBack(onBack, ctx, scope, { backArmed = it }, backArmed)
    }

    // The top-bar back button goes through handleBack in every state, including loading and the
    // result page, but the system back key is intercepted only during study.
    Scaffold(
        topBar = {
            QuizTopBar(
                "背单词", onBack = { handleBack(onBack, ctx, scope, { backArmed = it }, backArmed) }
            )
        },
        containerColor = MaterialTheme.colorScheme.background,
    ) { pad ->
        if (detailWord != null) {
            // While detailWord is set, the detail view replaces all other content, including the
            // loading and result views.
            WordDetailScreen(
                word = detailWord!!,
                entries = entries,
                all = allEntries,
                audio = audio,
                onBack = { detailWord = null },
                onNext = {
                    detailWord = null
                    // 反馈阶段标记后直接跳下一词
                    if (phase == StudyPhase.FEEDBACK) {
                        // Outside feedback, next only closes the detail view and leaves the queue
                        // as it is.
                        onNext(queue, history, startTime, phase, lastCorrect,
                            { finished = it }, { elapsed = it }, { serial++ })
                    }
                },
            )
        } else if (!loaded) {
            // Shown until the first effect has filled the queue and set loaded.
            Box(Modifier.fillMaxSize().padding(pad), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
        } else if (finished) {
            // wrongCount is keyed by word, so the result page can mark which words in groupWords
            // were missed.
            WordResultView(
                mode = "本组完成",
                words = groupWords,
                wrong = wrongCount,
                statsTotal = totalQuestions,
                statsCorrect = correctCount,
                elapsed = elapsed,
                onBack = onBack,
                modifier = Modifier.padding(pad),
            )
        } else {
            // Read from the queue on each recomposition, so moving a word to the front, as
            // prevWord does, changes what is shown.
            val cur = queue.firstOrNull()
            val word = cur?.word
            // 当前词是否在生词本
            var fav by remember(word) { mutableStateOf(word != null && WordPrefs.isFav(word)) }
            // The gesture block captures phase when it starts, so keying it on phase and serial
            // restarts it with current values; onNext ignores taps made outside feedback.
            Column(
                Modifier.fillMaxSize().padding(pad).pointerInput(phase, serial) {
                    detectTapGestures {
                        onNext(queue, history, startTime, phase, lastCorrect, { finished = it }, { elapsed = it }) { serial++ }
                    }
                },
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Column {
                    Row(
                        Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start,
                    ) {
                        // Shows the queue size, which includes the word currently being asked.
                        Text(
                            "学习 · 剩 ${queue.size} 词",
                            Modifier.weight(1f),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.labelLarge,
                        )
                        SpeedGearButton()
                    }
                    // 反馈阶段不显示关数与题型
                    if (phase != StudyPhase.FEEDBACK) {
                        Text(
                            "第 $stepNow/4 关 · ${qTypeName(qtype)}",
                            Modifier.fillMaxWidth(),
                            color = MaterialTheme.colorScheme.primary,
                            fontWeight = FontWeight.Bold,
                            textAlign = TextAlign.Center,
                            style = MaterialTheme.typography.titleMedium,
                        )
                    }
                    word?.let { w ->
                        Row(
                            Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp),
                            horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // Pressing this moves the last answered word to the front and asks it
                            // again as a new question.
                            FunIcon("←", "上一词", MaterialTheme.colorScheme.onSurfaceVariant) {
                                prevWord(
                                    history, ctx, queue, { phase = it }, { serial++ }
                                )
                            }
                            FunIcon(
                                if (fav) "●" else "○", "生词本", if (fav) Color(0xFFF2A93B) else MaterialTheme.colorScheme.onSurfaceVariant
                            ) {
                                // toggleFav returns the new state, so the icon and the toast match
                                // what was stored.
                                fav = WordPrefs.toggleFav(w)
                                ToastUtil.show(ctx, if (fav) "已加入生词本" else "已取消收藏")
                            }
                            FunIcon("熟", "熟词") {
                                // The word stays in the current queue; known words are filtered
                                // out only when a group is built.
                                WordPrefs.markKnown(w)
                                ToastUtil.show(ctx, "已加入熟词，后续不再出现")
                            }
                            FunIcon("abc", "拼写") { spellWord = w }
                            FunIcon("纠", "纠错") { issueWord = w }
                            FunIcon("详", "详情") { detailWord = w }
                        }
                    }
                }

                // Guards the window where the queue has emptied but the question effect has not
                // yet set finished.
                if (cur != null && word != null) {
                    Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                        val entry = entries[cur.word]
                        when (phase) {
                            StudyPhase.QUESTION -> when (qtype) {
                                // Both choose-the-meaning types also offer an unknown action,
                                // which records a wrong answer; SELECT_EN has no such action.
                                QType.LISTEN_SELECT -> ListenSelectQuestion(entry, cur.word, options,
                                    onPick = { pick(options, correctOption, queue, scope, audio, phase, { phase = it }, entries, { lastCorrect = it }, correctCount, { correctCount = it }, wrongCount, { wrongCount = it }, scheduler, { exList = it }, { playingIndex = it }, it) },
                                    onPlayWord = { audio.playWord(entry?.word ?: cur.word, entry?.audioEn ?: "") },
                                    onUnknown = { answer(queue, scope, audio, phase, { phase = it }, entries, { lastCorrect = it }, correctCount, { correctCount = it }, wrongCount, { wrongCount = it }, scheduler, { exList = it }, { playingIndex = it }, false) })
                                QType.SELECT_CN -> WordChoiceQuestion(entry, cur.word, options,
                                    onPick = { pick(options, correctOption, queue, scope, audio, phase, { phase = it }, entries, { lastCorrect = it }, correctCount, { correctCount = it }, wrongCount, { wrongCount = it }, scheduler, { exList = it }, { playingIndex = it }, it) },
                                    onUnknown = { answer(queue, scope, audio, phase, { phase = it }, entries, { lastCorrect = it }, correctCount, { correctCount = it }, wrongCount, { wrongCount = it }, scheduler, { exList = it }, { playingIndex = it }, false) })
                                // A recall question is not graded here: showing the answer moves
                                // to REVEALED, where the learner rates themselves.
                                QType.RECALL -> RecallQuestion(entry = entry, progress = cur, onShow = { phase = StudyPhase.REVEALED })
                                QType.SELECT_EN -> WordReverseQuestion(entry, options,
                                    onPick = { pick(options, correctOption, queue, scope, audio, phase, { phase = it }, entries, { lastCorrect = it }, correctCount, { correctCount = it }, wrongCount, { wrongCount = it }, scheduler, { exList = it }, { playingIndex = it }, it) })
                            }
                            StudyPhase.REVEALED -> RecallReveal(entry = entry, progress = cur,
                                onSelfRate = { ok -> answer(queue, scope, audio, phase, { phase = it }, entries, { lastCorrect = it }, correctCount, { correctCount = it }, wrongCount, { wrongCount = it }, scheduler, { exList = it }, { playingIndex = it }, ok) })
                            // Tapping next, the detail view's next, or a tap anywhere on the
                            // column all go to the same onNext, which acts only in FEEDBACK.
                            StudyPhase.FEEDBACK -> FeedbackColumn(entry, cur, lastCorrect, "下一题", exList, playingIndex,
                                onPlayExample = { i -> playExampleAt(audio, exList, { playingIndex = it }, i) },
                                onPlayWord = { audio.playWord(entry?.word ?: cur.word, entry?.audioEn ?: "") },
                                onNext = { onNext(queue, history, startTime, phase, lastCorrect, { finished = it }, { elapsed = it }) { serial++ } })
                        }
                    }
                }
            }
        }
    }

    // Composed after the Scaffold, so these dialogs open over whichever content is showing.
    spellWord?.let { w ->
        SpellDialog(w, entries[w]) { spellWord = null }
    }
    issueWord?.let { w ->
        ReportIssueDialog(w) { issueWord = null }
    }
}

/** 记录本题作答：更新统计与进度并保存，播放发音与例句，然后进入反馈阶段。 */
private fun answer(
    queue: SnapshotStateList<WordProgress>,
    scope: CoroutineScope,
    audio: WordAudio,
    phase: StudyPhase,
    setPhase: (StudyPhase) -> Unit,
    entries: Map<String, WordEntry>,
    setLastCorrect: (Boolean) -> Unit,
    correctCount: Int,
    setCorrectCount: (Int) -> Unit,
    wrongCount: Map<String, Int>,
    setWrongCount: (Map<String, Int>) -> Unit,
    scheduler: SrsScheduler,
    setExList: (List<WordExample>) -> Unit,
    setPlayingIndex: (Int) -> Unit,
    correct: Boolean,
) {
    // 反馈阶段不再接受作答
    if (phase == StudyPhase.FEEDBACK) return
    // The answer always applies to the head of the queue, which is the word the question effect
    // built the question for.
    val cur = queue.firstOrNull() ?: return
    val entry = entries[cur.word]
    setLastCorrect(correct)
    // 答对计入正确数，答错累加该词的错误次数
    if (correct) setCorrectCount(correctCount + 1)
    else setWrongCount(wrongCount + (cur.word to (wrongCount[cur.word] ?: 0) + 1))
    // Changes the queued WordProgress object itself, so the next question's pass reads the updated
    // consecutiveCorrect.
    cur.answer(correct, System.currentTimeMillis())
    // The save is not awaited, so the feedback phase starts without waiting for it to finish.
    scope.launch { scheduler.save(cur) }
    audio.playWord(entry?.word ?: cur.word, entry?.audioEn ?: "") // 听词音始终播
    // 例句按英文去重后取前 3 句并打乱，随机播放其中一句
    val ex = entry?.examples?.distinctBy { it.en.lowercase() }?.take(3)?.shuffled().orEmpty()
    setExList(ex)
    if (ex.isNotEmpty()) {
        // The randomly chosen example is both played and marked, so the feedback list highlights
        // the sentence being heard.
        val r = ex.indices.random()
        setPlayingIndex(r)
        audio.playExample(ex[r].en, ex[r].audio)
    } else setPlayingIndex(-1)
    setPhase(StudyPhase.FEEDBACK)
}

/** 选项 pick 入口：按 index 取 options/正确项求值。 */
private fun pick(
    options: List<String>,
    correctOption: String,
    queue: SnapshotStateList<WordProgress>,
    scope: CoroutineScope,
    audio: WordAudio,
    phase: StudyPhase,
    setPhase: (StudyPhase) -> Unit,
    entries: Map<String, WordEntry>,
    setLastCorrect: (Boolean) -> Unit,
    correctCount: Int,
    setCorrectCount: (Int) -> Unit,
    wrongCount: Map<String, Int>,
    setWrongCount: (Map<String, Int>) -> Unit,
    scheduler: SrsScheduler,
    setExList: (List<WordExample>) -> Unit,
    setPlayingIndex: (Int) -> Unit,
    i: Int,
) {
    // An index outside the current options is ignored, leaving the phase and counters unchanged.
    if (i < 0 || i >= options.size) return
    // Correctness is decided by comparing option text, so any option whose text equals
    // correctOption counts as correct.
    answer(
        queue, scope, audio, phase, setPhase, entries, setLastCorrect, correctCount, setCorrectCount,
        wrongCount, setWrongCount, scheduler, setExList, setPlayingIndex, options[i] == correctOption
    )
}

/** 播放指定例句并标记为正在播放。 */
private fun playExampleAt(audio: WordAudio, exList: List<WordExample>, setPlayingIndex: (Int) -> Unit, i: Int) {
    // Does nothing if the index is outside the current example list.
    val ex = exList.getOrNull(i) ?: return
    setPlayingIndex(i)
    audio.playExample(ex.en, ex.audio)
}

/** 状态持有版（WordPickAction*、WordNextAction、WordStudyDragHandler、例句播放动作用）：读写 MutableState 后转交上面的同名函数。 */
internal fun pick(
    options: MutableState<List<String>>, correctOption: MutableState<String>, queue: SnapshotStateList<WordProgress>,
    scope: CoroutineScope, audio: WordAudio, phase: MutableState<StudyPhase>, entries: MutableState<Map<String, WordEntry>>,
    lastCorrect: MutableState<Boolean?>, correctCount: MutableState<Int>, wrongCount: MutableState<Map<String, Int>>,
    scheduler: SrsScheduler, exList: MutableState<List<WordExample>>, playingIndex: MutableState<Int>, i: Int,
) = pick(
    options.value, correctOption.value, queue, scope, audio, phase.value, { phase.value = it }, entries.value,
    { lastCorrect.value = it }, correctCount.value, { correctCount.value = it }, wrongCount.value, { wrongCount.value = it },
    scheduler, { exList.value = it }, { playingIndex.value = it }, i,
)

/**
 * With no audio, the example is still marked as playing but no sound plays.
 */
internal fun playExampleAt(audio: WordAudio?, exList: MutableState<List<WordExample>>, playingIndex: MutableState<Int>, i: Int) {
    val ex = exList.value.getOrNull(i) ?: return
    playingIndex.value = i
    audio?.playExample(ex.en, ex.audio)
}

/**
 * A null lastCorrect is treated as wrong when the queue advances.
 */
internal fun onNext(
    queue: SnapshotStateList<WordProgress>, history: SnapshotStateList<String>, startTime: Long,
    phase: MutableState<StudyPhase>, lastCorrect: MutableState<Boolean?>, finished: MutableState<Boolean>,
    elapsed: MutableState<Long>, serial: MutableState<Int>,
) = onNext(queue, history, startTime, phase.value, lastCorrect.value == true, { finished.value = it }, { elapsed.value = it }) { serial.value++ }

/** 跳下一词：按本题对错推进队列，队列清空则本组完成。 */
private fun onNext(
    queue: SnapshotStateList<WordProgress>,
    history: SnapshotStateList<String>,
    startTime: Long,
    phase: StudyPhase,
    lastCorrect: Boolean,
    setFinished: (Boolean) -> Unit,
    setElapsed: (Long) -> Unit,
    bump: () -> Unit,
) {
    // 只在反馈阶段响应
    if (phase != StudyPhase.FEEDBACK) return
    // The word is read before advanceQueue, which receives the whole queue and may reorder it.
    val cur = queue.firstOrNull()?.word // 记下刚答完的词，供「上一词」回退
    advanceQueue(queue, lastCorrect)
    // History gets the word only after the queue has advanced, so prevWord looks for it in the
    // advanced queue.
    if (cur != null) history.add(cur)
    if (queue.isEmpty()) {
        // Finishing here sets finished directly instead of waiting for the question effect to find
        // the queue empty.
        setFinished(true); setElapsed(System.currentTimeMillis() - startTime)
    } else bump()
}

/** 学习页「上一词」：按单词名找回 history 里的词，提到 queue 首位并切回问题态。
 * 该词已不在队列中时 toast 提示，队列与阶段不变。 */
private fun prevWord(
    history: SnapshotStateList<String>,
    ctx: Context,
    queue: SnapshotStateList<WordProgress>,
    setPhase: (StudyPhase) -> Unit,
    bump: () -> Unit,
) {
    // An empty history, such as at the start of a group, only shows a message.
    if (history.isEmpty()) {
        ToastUtil.show(ctx, "没有上一个单词"); return
    }
    // The entry is popped even if the word is no longer queued, so each press steps one further
    // back.
    val prev = history.removeAt(history.lastIndex) // 弹出最近答过的词
    val wp = queue.firstOrNull { it.word == prev }
    // The question is rebuilt from the word's current consecutiveCorrect, which already includes
    // the answer given before, so its pass may differ from last time.
    if (wp != null) { queue.remove(wp); queue.add(0, wp); setPhase(StudyPhase.QUESTION); bump() }
    else ToastUtil.show(ctx, "上一个词已学完")
}

/** 统一返回逻辑：首次返回武装 + 提示，2 秒内再返回才退出。 */
private fun handleBack(
    onBack: () -> Unit,
    ctx: Context,
    scope: CoroutineScope,
    setArmed: (Boolean) -> Unit,
    armed: Boolean,
) {
    // Only a press made while armed, within two seconds of the previous one, leaves the screen.
    if (armed) {
        onBack()
    } else {
        setArmed(true)
        ToastUtil.show(ctx, "再返回一次退出学习")
        scope.launch {
            // Each unarmed press starts its own timer, and any timer that finishes sets armed back
            // to false.
            delay(2000)
            setArmed(false)
        }
    }
}
