/*
 * Runs a quiz screen for one question bank in three phases held in an integer state: an entry
 * card, question-by-question answering, and a finish summary. DepthScreen keeps all round state in
 * remembered Compose states, and its local startRound, pick and next functions move a round
 * through the phases. pick records each answer through Progress, and next stores the round's
 * percentage through Progress.finishDepthRound before showing the summary. A parallel set of
 * private top-level functions takes the same kinds of states as parameters and runs the same
 * start, pick and next flow, loading questions on an IO coroutine into a list of nullable results.
 * The remaining composables draw the cards, the options with animated marks, and a fifteen-knot
 * rope that shows progress.
 */
package com.velrerel.quizbank.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.EaseOut
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velrerel.quizbank.data.BankInfo
import com.velrerel.quizbank.data.Progress
import com.velrerel.quizbank.data.Question
import com.velrerel.quizbank.data.Repo
import com.velrerel.quizbank.data.Rich
import com.velrerel.quizbank.data.db.DepthRecord
import com.velrerel.quizbank.data.db.Grade
import com.velrerel.quizbank.data.db.judge
import com.velrerel.quizbank.domain.JudgementLine
import com.velrerel.quizbank.domain.JudgementRepo
import com.velrerel.quizbank.domain.Mood
import com.velrerel.quizbank.ui.components.Celadon
import com.velrerel.quizbank.ui.components.CeladonCheckPaths
import com.velrerel.quizbank.ui.components.Cinnabar
import com.velrerel.quizbank.ui.components.CinnabarCirclePaths
import com.velrerel.quizbank.ui.components.strokeCheck
import com.velrerel.quizbank.ui.components.strokeMark
import com.velrerel.quizbank.ui.theme.QuizColors
import androidx.navigation.NavHostController
import com.velrerel.quizbank.currentEntry
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Screen colours, derived from the Material theme's colour scheme.
private val Gold @Composable get() = MaterialTheme.colorScheme.primary
private val GoldDim @Composable get() = MaterialTheme.colorScheme.primary.copy(alpha = 0.45f)
private val GoldFaint @Composable get() = MaterialTheme.colorScheme.primary.copy(alpha = 0.22f)
private val Ink @Composable get() = MaterialTheme.colorScheme.onSurface
private val InkDim @Composable get() = MaterialTheme.colorScheme.onSurfaceVariant
private val InkFainter @Composable get() = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f)

/**
 * Produces an eight-digit year-month-day stamp for the current moment. Same-day checks against a
 * stored record compare this string for equality. Locale.US keeps the digits ASCII whatever the
 * device locale is.
 */
private fun dayStamp(): String =
    SimpleDateFormat("yyyyMMdd", Locale.US).format(Date())

// ===== 深渊凹洞 Composable =====

/** 路由 depth/{bankId}：测深，左上返回，入口卡可进绳上结。 */
@Composable
internal fun depthScreen(nav: NavHostController) =
    DepthScreen(currentEntry().arguments?.getString("bankId").orEmpty(), onOpenKnot = { nav.navigate("knot") }, onBack = { nav.popBackStack() })

/**
 * Owns every piece of round state and switches the body on phase. Entering the answering phase
 * needs a call to the local startRound, and reaching the summary needs next to run on the last
 * question after pick has set a selection.
 */
@Composable
fun DepthScreen(bankId: String, onOpenKnot: () -> Unit, onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val bank = remember { mutableStateOf<BankInfo?>(null) }
    val questions = remember { mutableStateOf<List<Question>>(emptyList()) }
    val phase = remember { mutableStateOf(0) } // 0:入口 1:刷题 2:结算
    val index = remember { mutableStateOf(0) }
    val answers = remember { mutableStateListOf<Boolean>() }
    val selected = remember { mutableStateOf<String?>(null) }
    val judgement = remember { mutableStateOf<JudgementLine?>(null) }
    // The stored record is read once, when the screen is first composed. After that it changes
    // only when next writes back the record returned by finishDepthRound.
    val entry = remember { mutableStateOf<DepthRecord?>(Progress.depth(bankId)) }
    val scorePercent = remember { mutableStateOf(0) }
    // The day of the year is passed to RopeProgress as its seed, so which wrong-answer mark
    // variants get drawn changes from day to day.
    val dayOfYear = remember { Calendar.getInstance().get(Calendar.DAY_OF_YEAR) }

    val todayDate = remember { dayStamp() }
    // The bank info loads asynchronously and reloads if bankId changes. Until it arrives, bank is
    // null and the top bar shows empty title and hint strings.
    LaunchedEffect(bankId) { bank.value = Repo.bank(bankId) }

    val record = entry.value
    // Today's counters count only when the record's stored stamp equals today's stamp. A record
    // last written on another day shows 0 rounds and a best of 0, while the streak is read
    // regardless of date.
    val todayRounds = if (record?.todayDate == todayDate) entry.value!!.todayRounds else 0
    val todayBest = if (record != null && record.todayDate == todayDate) record.todayBest else 0
    val streak = record?.streak ?: 0

    // Questions are drawn synchronously here. If the draw returns an empty list, phase still
    // becomes 1, AnswerArea gets a null question and shows its placeholder, and no next button
    // appears because nothing can be selected.
    fun startRound() {
        answers.clear()
        val qs = drawDepthQuestions(context, bankId)
        questions.value = qs
        index.value = 0
        selected.value = null
        judgement.value = null
        phase.value = 1
    }

    // The early return makes a second tap on the same question do nothing. answers gains exactly
    // one entry per answered question, so its size equals the number answered and each entry's
    // position matches its question index for the rope.
    fun pick(key: String) {
        if (selected.value != null) return
        selected.value = key
        // The selection is set before this lookup, so if the index were out of range the question
        // would stay locked with nothing recorded.
        val q = questions.value.getOrNull(index.value) ?: return
        val after = Progress.depthJudgement(bankId, bank.value, q)
        Progress.answer(bankId, q.id, "", q.answerKey, key, source = "depth")
        answers.add(q.isCorrect(key))
        judgement.value = after
    }

    // Runs only from the next button or a left swipe, and both require a selection. On the last
    // question it closes the round; otherwise it advances.
    fun next() {
        if (index.value + 1 >= questions.value.size) {
            // 轮次结束：记下本轮正确率并刷新今日记录
            val total = questions.value.size
            // The percentage uses integer division, so it truncates. For example, 11 right out of
            // 15 gives 1100 / 15 = 73. The total > 0 check keeps an empty round at 0 instead of
            // dividing by zero.
            scorePercent.value = if (total > 0) answers.count { it } * 100 / total else 0
            // The record returned by Progress.finishDepthRound replaces entry, so the recomposed
            // bottom caps show the updated rounds, streak and best for today.
            entry.value = Progress.finishDepthRound(bankId, todayDate, scorePercent.value)
            phase.value = 2
        } else {
            // Clearing the selection and the judgement makes the new question appear unanswered
            // and hides the next button until pick runs again.
            index.value++
            selected.value = null
            judgement.value = null
        }
    }

    Box(Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(MaterialTheme.colorScheme.background, MaterialTheme.colorScheme.surfaceVariant)))) {

        // Stars is the first child, so it draws behind everything else in the Box.
        Stars()
        // 右上角装饰：金色光晕与月面
        Box(Modifier.align(Alignment.TopEnd).padding(end = 36.dp, top = 44.dp).size(34.dp)) {
            // A translucent halo and a smaller solid disc are stacked, both centred in the same
            // corner box.
            Box(Modifier.size(54.dp).align(Alignment.Center).clip(CircleShape).background(Gold.copy(alpha = 0.10f)))
            Box(Modifier.size(26.dp).align(Alignment.Center).clip(CircleShape).background(Color(0xFFF2E8CC)))
        }

        Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {

            val info = bank.value
            // The trailing counter shows only while answering a non-empty round. Index 0 of 15
            // shows "1 / 15".
            DepthTopBar(
                info?.courseName ?: "",
                info?.bankName ?: "",
                onBack,
                if (phase.value == 1 && questions.value.isNotEmpty()) "${index.value + 1} / ${questions.value.size}" else null,
            )

            when (phase.value) {
                0 -> {
                    // weight(1f) gives the scrolling card all the leftover height, which keeps the
                    // bottom caps and spacer pinned at the bottom of the screen.
                    Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
                        EntryCard(todayDate, onOpenKnot, ::startRound)
                        Spacer(Modifier.height(20.dp))
                    }
                    BottomCaps(todayRounds, streak, todayBest)
                    Spacer(Modifier.height(18.dp))
                }
                // The answers list goes in as the marks, so the rope fills in as pick appends each
                // result.
                1 -> AnswerArea(
                    questions.value.getOrNull(index.value),
                    index.value,
                    questions.value.size,
                    judgement.value,
                    dayOfYear,
                    answers,
                    selected.value,
                    ::pick,
                    ::next,
                )
                2 -> {
                    Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
                        val correct = answers.count { it }
                        // The judgement shown here is the last one pick produced, since next does
                        // not replace it when the round finishes.
                        FinishCard(questions.value.size, correct, judgement.value, scorePercent.value, dayOfYear, answers, ::startRound)
                        Spacer(Modifier.height(20.dp))
                    }
                    BottomCaps(todayRounds, streak, todayBest)
                    Spacer(Modifier.height(18.dp))
                }
            }
        }
    }
}

/**
 * These one-line readers and setters wrap a MutableState's value. The top-level startRound, pick
 * and next work only through them and never touch .value directly.
 */
private fun readBankInfo(state: MutableState<BankInfo?>): BankInfo? = state.value

private fun readQuestions(state: MutableState<List<Question>>): List<Question> = state.value

// phase：1 = 答题中，2 = 结算
private fun readPhase(state: MutableState<Int>): Int = state.value

private fun setPhase(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun readIdx(state: MutableState<Int>): Int = state.value

private fun setIdx(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun readChosen(state: MutableState<String?>): String? = state.value

private fun readVerse(state: MutableState<JudgementLine?>): JudgementLine? = state.value

private fun readRecord(state: MutableState<DepthRecord?>): DepthRecord? = state.value

private fun readRounds(state: MutableState<Int>): Int = state.value

private fun setRounds(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun setQuestions(state: MutableState<List<Question>>, value: List<Question>) {
    state.value = value
}

private fun setChosen(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun setVerse(state: MutableState<JudgementLine?>, value: JudgementLine?) {
    state.value = value
}

private fun setRecord(state: MutableState<DepthRecord?>, value: DepthRecord?) {
    state.value = value
}

// 在 IO 线程加载测深题目，重置本轮答题状态并进入答题阶段。
private fun startRound(
    scope: CoroutineScope,
    context: Context,
    results: SnapshotStateList<Boolean?>,
    bankId: String,
    questions: MutableState<List<Question>>,
    idx: MutableState<Int>,
    chosen: MutableState<String?>,
    verse: MutableState<JudgementLine?>,
    phase: MutableState<Int>
) {
    // The question draw runs on Dispatchers.IO, and the state writes that follow resume on the
    // scope's own dispatcher. For an empty draw it shows a toast and returns before any state
    // changes, so the phase, questions and results keep their previous values.
    scope.launch {
        val qs = withContext(Dispatchers.IO) { drawDepthQuestions(context, bankId) }
        if (qs.isEmpty()) {
            Toast.makeText(context, "该题库暂无可用测深题目", Toast.LENGTH_SHORT).show()
            return@launch
        }
        setQuestions(questions, qs)
        // results is refilled with one null per question, so the rope shows every knot as pending
        // and pick can write by index without growing the list.
        results.clear(); repeat(qs.size) { results.add(null) }
        setIdx(idx, 0); setChosen(chosen, null)
        // The round opens with an idle flow line that has no previous text to follow.
        setVerse(verse, JudgementRepo.flowLine(Mood.IDLE, null))
        setPhase(phase, 1)
    }
}

/**
 * Records one answer to the current question and replaces the verse. A correct answer gets an
 * advancing flow line, and a wrong one gets a wrong line built from the course name and the
 * question content. Each is passed the previous verse's text.
 */
private fun pick(
    results: SnapshotStateList<Boolean?>,
    bankId: String,
    chosen: MutableState<String?>,
    idx: MutableState<Int>,
    questions: MutableState<List<Question>>,
    verse: MutableState<JudgementLine?>,
    bankInfo: MutableState<BankInfo?>,
    answer: String
) {
    // The guard stops a second answer on the same question and any write past the end of the list.
    // An empty question list therefore makes every call return here.
    if (readChosen(chosen) != null || readIdx(idx) >= readQuestions(questions).size) return
    val q = readQuestions(questions)[readIdx(idx)]
    setChosen(chosen, answer)
    // Correctness counts only when judge grades the answer as Grade.CORRECT, so any other grade is
    // stored as false in results.
    val correct = judge(q.answerKey, answer) == Grade.CORRECT
    results[readIdx(idx)] = correct
    // 以测深模式记录作答。
    Progress.answer(bankId, q.id, "", q.answerKey, answer, source = "depth")
    // The course name falls back to an empty string when bank info has not loaded yet.
    setVerse(verse, if (correct) JudgementRepo.flowLine(Mood.ADVANCE, readVerse(verse)?.text)
    else JudgementRepo.wrongLine(readBankInfo(bankInfo)?.courseName.orEmpty(), q.content, readVerse(verse)?.text))
}

/**
 * Requires a selection, then either advances to the next question with a fresh idle verse or
 * closes the round. Closing stores the correct count through Progress.recordDepth, updates rounds,
 * and moves to phase 2.
 */
private fun next(
    results: SnapshotStateList<Boolean?>,
    bankId: String,
    cardSubject: String,
    chosen: MutableState<String?>,
    idx: MutableState<Int>,
    questions: MutableState<List<Question>>,
    record: MutableState<DepthRecord?>,
    rounds: MutableState<Int>,
    verse: MutableState<JudgementLine?>,
    phase: MutableState<Int>
) {
    if (readChosen(chosen) == null) return
    // The last question is the one where idx >= size - 1. For an empty list, size - 1 is -1, so
    // idx 0 already counts as last, although the chosen check above normally stops the call first.
    if (readIdx(idx) >= readQuestions(questions).size - 1) {
        // 末题 → 出结算。
        val correct = results.count { it == true }
        // all() is true for an empty list, so the isNotEmpty check keeps an empty round from
        // counting as all correct. Unanswered null entries also fail the == true test.
        val allCorrect = readQuestions(questions).isNotEmpty() && results.all { it == true }
        setRecord(record, Progress.recordDepth(bankId, correct))
        // rounds is set to the record's todayRounds minus one. A returned record with 3 rounds
        // gives 2, and a null record falls back to 1, which gives 0.
        setRounds(rounds, (readRecord(record)?.todayRounds ?: 1) - 1)
        // Only a fully correct round gets an advancing flow line. Any miss shows the card line for
        // cardSubject instead.
        setVerse(verse, if (allCorrect) JudgementRepo.flowLine(Mood.ADVANCE, readVerse(verse)?.text)
        else JudgementRepo.cardLine(cardSubject))
        setPhase(phase, 2)
    } else {
        setIdx(idx, readIdx(idx) + 1); setChosen(chosen, null)
        setVerse(verse, JudgementRepo.flowLine(Mood.IDLE, readVerse(verse)?.text))
    }
}

/** Back button, title and optional trailing text; the hint line is shown only when not blank. */
@Composable
private fun DepthTopBar(title: String, hint: String, onBack: () -> Unit, trailing: String?) {
    // The title row and the optional hint line stack vertically with 20dp side insets.
    Column(
        modifier = Modifier.fillMaxWidth().padding(start = 20.dp, end = 20.dp, top = 12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The back control is a 30dp bordered square, and the whole square is the tap target
            // for onBack.
            Box(
                modifier = Modifier.size(30.dp).clip(RoundedCornerShape(8.dp))
                    .border(1.dp, GoldDim, RoundedCornerShape(8.dp)).clickable(onClick = onBack),
                contentAlignment = Alignment.Center,
            ) { Text("‹", color = Gold, fontSize = 17.sp) }
            Spacer(Modifier.width(10.dp))
            Text(title, color = Ink, fontSize = 19.sp, fontFamily = FontFamily.Serif, letterSpacing = 3.sp)
            // The weighted spacer pushes the optional trailing text to the right edge of the row.
            Spacer(Modifier.weight(1f))
            if (trailing != null) Text(trailing, color = InkDim, fontSize = 13.sp)
        }
        if (hint.isNotBlank()) {
            // The 40dp start padding equals the 30dp back button plus the 10dp spacer, so the hint
            // lines up under the title text.
            Text(hint, color = InkFainter, fontSize = 11.sp, letterSpacing = 1.sp,
                modifier = Modifier.padding(start = 40.dp, top = 6.dp))
        }
    }
}

/** 入口面板：标题、绳进度、判词、开始、进提结旁路。 */
@Composable
private fun EntryCard(today: String, onOpenKnot: () -> Unit, onStart: () -> Unit) {
    // Everything in the entry panel is stacked inside the shared bordered card.
    MainCard {
        Text("测 深", color = Ink, fontSize = 34.sp, fontFamily = FontFamily.Serif, letterSpacing = 12.sp,
            modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Center)
        Text("十五题 · 约一刻钟 · 即时出分", color = InkDim, fontSize = 11.sp, letterSpacing = 2.sp,
            modifier = Modifier.fillMaxWidth().padding(top = 9.dp), textAlign = TextAlign.Center)

        // With an empty list, all fifteen knots draw as pending, only a short stub of rope and no
        // bell appear, and the counter reads "0 / 15".
        RopeProgress(emptyList(), 300.dp)

        // The card line is requested with today's date stamp as its argument.
        JudgeVerse(JudgementRepo.cardLine(today))

        GoldButton("继续测深", onClick = onStart)

        // The wrong count is read again on every recomposition of this card. Tapping the line
        // opens the knot screen whatever the count is.
        val wc = Progress.wrongCount()
        Text(
            if (wc > 0) "绳上有 $wc 个结 →" else "绳上还没有结",
            color = InkDim, fontSize = 11.sp, letterSpacing = 2.sp,
            modifier = Modifier.fillMaxWidth().padding(top = 14.dp).clickable(onClick = onOpenKnot),
            textAlign = TextAlign.Center,
        )
    }
}

// The answer area: the judgement line, the scrollable question and its options,
// the progress rope, and the next-question button. Swiping left after answering
// moves on to the next question.
@Composable
private fun AnswerArea(
    q: Question?, index: Int, total: Int, line: JudgementLine?, dayOfYear: Int, marks: List<Boolean>,
    chosen: String?, onChoose: (String) -> Unit, onNext: () -> Unit,
) {
    // rememberUpdatedState lets the long-lived drag handler read the latest selection and callback
    // without restarting the gesture detector on each recomposition.
    val chosenState = rememberUpdatedState(chosen)
    val nextState = rememberUpdatedState(onNext)
    Column(Modifier.fillMaxSize()) {
        JudgeVerse(line)
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState())
                .pointerInput(q?.id) {
                    var dragX = 0f
                    detectHorizontalDragGestures(
                        onDragEnd = {
                            if (chosenState.value != null && dragX < -150f) nextState.value()
                            dragX = 0f
                        },
                        onHorizontalDrag = { change, drag -> change.consume(); dragX += drag },
                    )
                }.padding(horizontal = 20.dp),
        ) {
            if (q != null) {
                Text(
                    Rich.plain(q.content), color = Ink, fontSize = 16.sp, lineHeight = 26.sp,
                    modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
                )
                // Images found in the question content render below its plain text, each after a
                // 10dp gap.
                Rich.images(q.content).forEach { u -> Spacer(Modifier.height(10.dp)); QImage(u) }
                Column(Modifier.padding(top = 14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    q.options.forEachIndexed { optIndex, opt ->
                        val answered = chosen != null
                        // Before any choice, every option is neutral. With answer key B and choice
                        // C, option C gets the wrong styling and B the right styling. With choice
                        // B, only B is marked.
                        val isAns = opt.name == q.answerKey
                        val isMine = opt.name == chosen
                        val wr = answered && isMine && !isAns
                        val rt = answered && isAns
                        val tag = when { rt -> QuizColors.right; wr -> QuizColors.wrong; else -> Gold }
                        val shape = RoundedCornerShape(14.dp)
                        val bg = when {
                            rt -> Modifier.background(QuizColors.rightBg, shape)
                            wr -> Modifier.background(QuizColors.wrongBg, shape)
                            else -> Modifier.background(Gold.copy(alpha = 0.08f), shape)
                        }
                        // The animations are keyed on the question and option, so a new question
                        // starts each mark at zero progress instead of reusing a finished one.
                        val wrongAnim = remember(q.id, opt.name) { Animatable(0f) }
                        val rightAnim = remember(q.id, opt.name) { Animatable(0f) }
                        // The effect reruns when the wrong or right flag flips. It snaps to 0 and
                        // then draws the mark in over 500 ms, or the check over 260 ms.
                        LaunchedEffect(q.id, opt.name, wr, rt) {
                            if (wr) { wrongAnim.snapTo(0f); wrongAnim.animateTo(1f, tween(500, easing = EaseOut)) }
                            else if (rt) { rightAnim.snapTo(0f); rightAnim.animateTo(1f, tween(260, easing = EaseOut)) }
                        }
                        val wrongProgress = wrongAnim.value
                        val rightProgress = rightAnim.value
                        val cardModifier = Modifier.fillMaxWidth().then(bg).then(
                            if (answered) Modifier else Modifier.border(1.dp, GoldFaint, shape)
                        )
                        // The animation progress values are keys, so the draw lambda is rebuilt on
                        // every animation frame and the stroke grows as progress rises.
                        val drawCard: DrawScope.() -> Unit = remember(wr, rt, q, optIndex, wrongProgress, rightProgress) {
                            {
                                // floorMod keeps the variant index in range even when hashCode is
                                // negative, and adding optIndex gives neighbouring options
                                // different variants. The mark is centred 25dp from the left edge,
                                // while the check sits 28dp in from the bottom-right corner.
                                if (wr) strokeMark(
                                    data = CinnabarCirclePaths[Math.floorMod(q.id.hashCode() + optIndex, CinnabarCirclePaths.size)],
                                    targetPx = 44.dp.toPx(), cx = 25.dp.toPx(), cy = size.height / 2f,
                                    color = Cinnabar, strokePx = 1.6.dp.toPx(), progress = wrongProgress
                                )
                                else if (rt) strokeCheck(
                                    strokes = CeladonCheckPaths[Math.floorMod(q.id.hashCode() + optIndex, CeladonCheckPaths.size)],
                                    targetPx = 44.dp.toPx(), cx = size.width - 28.dp.toPx(), cy = size.height - 28.dp.toPx(),
                                    color = Celadon, strokePx = 1.5.dp.toPx(), progress = rightProgress
                                )
                            }
                        }
                        // The click lambda is remembered per callback and option, so it is reused
                        // across recompositions. Taps after a choice still reach onChoose, where
                        // the selection guard ignores them.
                        val answerClick = remember(onChoose, opt) { { onChoose(opt.name) } }
                        Row(
                            cardModifier.drawBehind(drawCard)
                                .clickable(onClick = answerClick)
                                .padding(12.dp), verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // After answering, only the right option and the chosen option get a
                            // tinted dot in their tag colour; all the others keep the plain gold
                            // dot.
                            val dot = if (answered && (isAns || isMine)) tag.copy(alpha = 0.18f) else Gold.copy(alpha = 0.12f)
                            Box(Modifier.size(26.dp).clip(CircleShape).background(dot),
                                contentAlignment = Alignment.Center) {
                                Text(opt.name, color = tag, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                            }
                            Column(Modifier.weight(1f).padding(start = 10.dp)) {
                                Text(Rich.plain(opt.text), color = Ink, fontSize = 15.sp, lineHeight = 22.sp)
                                Rich.images(opt.text).forEach { u -> Spacer(Modifier.height(6.dp)); QImage(u) }
                            }
                        }
                    }
                }
                Spacer(Modifier.height(18.dp))
                // The rope draws the current answers, and dayOfYear picks the wrong-mark variants.
                RopeProgress(marks, 200.dp, dayOfYear)
                Spacer(Modifier.height(10.dp))
            } else {
                Text("暂无可用题目", color = InkDim, modifier = Modifier.fillMaxWidth().padding(top = 20.dp),
                    textAlign = TextAlign.Center)
            }
        }
        if (chosen != null) {
            // The button label changes on the last question, when index >= total - 1. For a
            // 15-question round, that is index 14.
            val label = if (index >= total - 1) "见底" else "下一题"
            FullWidthButton(label, onNext)
        }
    }
}

/** 终章：一篇很短的小结——分数 + 进度绳 + 判词 + 再探一程。 */
@Composable
private fun FinishCard(
    total: Int,
    score: Int,
    verse: JudgementLine?,
    scorePercent: Int,
    dayOfYear: Int,
    results: List<Boolean>,
    onAgain: () -> Unit,
) {
    // The summary stacks the title, the rope, the score, the verse, an optional retry line and the
    // retry button.
    MainCard {
        Text(
            text = "见 底",
            modifier = Modifier.fillMaxWidth(),
            color = Ink,
            fontSize = 30.sp,
            fontFamily = FontFamily.Serif,
            letterSpacing = 10.sp,
            textAlign = TextAlign.Center,
        )

        // results holds one entry per answered question, so the rope shows a knot for each one.
        RopeProgress(results, 220.dp, dayOfYear)

        Text(
            text = "$score / $total",
            modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
            color = Gold,
            fontSize = 22.sp,
            letterSpacing = 3.sp,
            textAlign = TextAlign.Center,
        )

        // JudgeVerse draws nothing when the verse is null or blank.
        JudgeVerse(verse)

        // Only shown when the retry line has text.
        JudgementRepo.retryLine(scorePercent).takeIf { it.text.isNotBlank() }?.let { line ->
            Text(
                text = line.text,
                modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
                color = InkFainter,
                fontSize = 12.sp,
                letterSpacing = 2.sp,
                textAlign = TextAlign.Center,
            )
        }

        // Tapping the button calls onAgain, which starts a new round.
        GoldButton("再探一程", { onAgain() })
    }
}

/** 主卡：surface 底、细金框、圆角。 */
@Composable
private fun MainCard(
    content: @Composable ColumnScope.() -> Unit,
) {
    // The clip comes before the background and border, so both follow the 12dp rounded corners.
    Box(
        modifier = Modifier
            .padding(horizontal = 20.dp)
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(MaterialTheme.colorScheme.surface)
            .border(1.dp, GoldFaint, RoundedCornerShape(12.dp)),
    ) {
        // The caller's content lays out in a column with 24dp padding inside the card.
        Column(
            modifier = Modifier.padding(24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
            content = content,
        )
    }
}

// Part of the depth screen's composables: it shows a judgement verse with its
// source and gloss, and a rope-style progress bar that marks right and wrong answers.
// Colours used here are the @Composable properties at the top of the file:
//   GoldDim, Ink, InkDim, InkFainter
@Composable
private fun JudgeVerse(line: JudgementLine?) {
    // A null or blank line renders nothing at all, and the source and the gloss each render only
    // when not blank.
    if (line == null || line.text.isBlank()) return
    Column(
        modifier = Modifier.fillMaxWidth().padding(top = 10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // 诗句居中排列
        Text(
            text = line.text,
            color = Ink,
            fontSize = 20.sp,
            fontFamily = FontFamily.Serif,
            letterSpacing = 4.sp,
            textAlign = TextAlign.Center,
            lineHeight = 38.sp,
        )
        if (line.source.isNotBlank()) {
            Text(
                text = line.source,
                color = GoldDim,
                fontSize = 11.sp,
                letterSpacing = 2.sp,
                modifier = Modifier.padding(top = 7.dp),
            )
        }
        if (line.gloss.isNotBlank()) {
            Text(
                text = line.gloss,
                color = InkFainter,
                fontSize = 11.sp,
                textAlign = TextAlign.Center,
                lineHeight = 20.sp,
                modifier = Modifier.padding(top = 8.dp, start = 8.dp, end = 8.dp),
            )
        }
    }
}

/**
 * 在途之绳：绳身走到已答之结——答对横一道墨索，答错落一枚朱砂印，未答留虚结；绳端悬一小铃。
 */
@Composable
private fun RopeProgress(marks: List<Boolean?>, height: Dp, seed: Int = 0) {
    // The rope, beams and bell use the theme primary. Right knots and wrong marks use fixed quiz
    // colours.
    val ropeColor = MaterialTheme.colorScheme.primary
    // Copying marks means the draw block works on the values read during composition.
    val snapshot = marks.toList()
    // The knot count is fixed at 15, whatever the length of marks. Entries past index 14 are never
    // drawn, and the answered count is clamped to 15.
    val total = 15
    // Only non-null entries count as answered. In a list with no nulls, every entry counts, so the
    // count equals its size.
    val answered = snapshot.count { it != null }.coerceIn(0, total)
    Box(modifier = Modifier.fillMaxWidth().height(height), contentAlignment = Alignment.TopCenter) {
        Canvas(modifier = Modifier.fillMaxWidth().height(height)) {
            val w = size.width
            val h = size.height
            val cx = w / 2f
            // The rope spans 14% to 95% of the height, split into 14 gaps for 15 knots. For a 600
            // px canvas, that is 84 to 570 px, with gaps of about 34.7 px.
            val ropeTop = h * 0.14f
            val ropeBot = h * 0.95f
            val interval = (ropeBot - ropeTop) / (total - 1)
            // 上下横梁
            drawLine(ropeColor.copy(alpha = 0.32f), Offset(cx - 40f, ropeTop - 4f), Offset(cx + 40f, ropeTop - 4f), strokeWidth = 1f)
            drawLine(ropeColor.copy(alpha = 0.14f), Offset(cx - 30f, ropeTop + 2f), Offset(cx + 30f, ropeTop + 2f), strokeWidth = 1f)
            drawLine(ropeColor.copy(alpha = 0.24f), Offset(0f, ropeBot + 12f), Offset(w, ropeBot + 12f), strokeWidth = 1f)
            // 绳身只走到已答处
            val ropeEnd = ropeTop + (answered - 1) * interval
            if (answered > 0) {
                drawLine(
                    ropeColor.copy(alpha = 0.85f),
                    Offset(cx, ropeTop),
                    Offset(cx, ropeEnd),
                    strokeWidth = 1.8f,
                )
            } else {
                drawLine(
                    ropeColor.copy(alpha = 0.85f),
                    Offset(cx, ropeTop),
                    Offset(cx, ropeTop - 8f),
                    strokeWidth = 1.8f,
                )
            }
            // 每一答：对——墨横索；错——短细线 + 一枚朱砂印；未答——短细线
            var wrongSeq = 0
            // Every knot position is drawn on each pass. Unanswered and wrong knots get a short
            // thin bar, right knots a longer coloured bar, and wrong knots an added mark.
            repeat(total) { i ->
                val y = ropeTop + i * interval
                val mark = snapshot.getOrNull(i)
                when (mark) {
                    true -> {
                        // 答对的一结——墨横索
                        drawLine(QuizColors.right, Offset(cx - 18f, y), Offset(cx + 18f, y), strokeWidth = 2.4f)
                    }
                    false -> {
                        // 走远的绳段
                        drawLine(ropeColor.copy(alpha = 0.6f), Offset(cx - 12f, y), Offset(cx + 12f, y), strokeWidth = 1.3f)
                        // 落一枚朱砂印
                        val sz = 18.dp.toPx()
                        // Wrong marks are drawn at full progress. The variant index is the seed
                        // plus the count of wrong marks drawn so far, so consecutive misses use
                        // consecutive variants.
                        strokeMark(
                            CinnabarCirclePaths[Math.floorMod(seed + wrongSeq, CinnabarCirclePaths.size)],
                            sz,
                            cx,
                            y,
                            Cinnabar,
                            1.2.dp.toPx(),
                            1.0f,
                        )
                        wrongSeq++
                    }
                    else -> {
                        // 待答——一些虚墨结记
                        drawLine(ropeColor.copy(alpha = 0.6f), Offset(cx - 12f, y), Offset(cx + 12f, y), strokeWidth = 1.3f)
                    }
                }
            }
            // 绳端——小铃铛
            if (answered > 0) {
                // The bell hangs from the rope's end. It is a triangle 36 px wide and 34 px tall,
                // with a 4.5 px clapper 38 px below the tip.
                val tipY = ropeEnd
                val bell = Path().apply {
                    moveTo(cx, tipY)
                    lineTo(cx - 18f, tipY + 34f)
                    lineTo(cx + 18f, tipY + 34f)
                    close()
                }
                drawPath(bell, ropeColor)
                drawCircle(ropeColor, radius = 4.5f, center = Offset(cx, tipY + 38f))
            }
        }
        // 计数小注：已答/总题
        Text(
            text = "$answered / $total",
            color = InkDim,
            fontSize = 11.sp,
            modifier = Modifier.padding(top = 8.dp),
        )
    }
}

// Two gold-styled button composables, FullWidthButton and GoldButton, which draw a bordered
// gradient box around a centred label. The colours are the @Composable properties Gold and
// GoldDim at the top of the file.
@Composable
private fun FullWidthButton(text: String, onClick: () -> Unit) {
    // The button spans the full width inside 8dp padding and is 48dp tall, with a faint gold
    // gradient and border.
    Box(modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 8.dp)) {
        Box(
            modifier = Modifier.fillMaxWidth().height(48.dp).clip(RoundedCornerShape(12.dp))
                .background(Brush.verticalGradient(listOf(Gold.copy(alpha = 0.12f), Gold.copy(alpha = 0.03f))))
                .border(1.dp, GoldDim, RoundedCornerShape(12.dp)).clickable(onClick = onClick),
            contentAlignment = Alignment.Center
        ) { Text(text, color = Gold, fontSize = 16.sp, letterSpacing = 6.sp) }
    }
}

@Composable
private fun GoldButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    Box(modifier = modifier.fillMaxWidth().padding(top = 22.dp), contentAlignment = Alignment.Center) {
        // The button body takes 58% of the available width and is centred, with 22dp of space
        // above it.
        Box(modifier = Modifier.fillMaxWidth(0.58f).height(48.dp).clip(RoundedCornerShape(12.dp))
            .background(Brush.verticalGradient(listOf(Gold.copy(alpha = 0.10f), Gold.copy(alpha = 0.02f))))
            .border(1.dp, GoldDim, RoundedCornerShape(12.dp)).clickable(onClick = onClick),
            contentAlignment = Alignment.Center) {
            Text(text, color = Gold, fontSize = 15.sp, letterSpacing = 6.sp)
        }
    }
}

// 深测页的底部统计卡片（今日已测深/连续天数/上次成绩）与背景星点。
// 引用了本文件顶部定义的主题色（@Composable getter 的属性）：
//   GoldFaint, Ink, InkFainter

@Composable
private fun BottomCaps(rounds: Int, streakDays: Int, lastScore: Int) {
    // Three caps share the width equally, with 10dp gaps between them.
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top
    ) {
        Cap(label = "今日已测深", value = "已测 $rounds 轮", modifier = Modifier.weight(1f))
        Cap(label = "连续天数", value = "$streakDays 天", modifier = Modifier.weight(1f))
        // With zero rounds today the card shows a dash and ignores lastScore; otherwise it shows
        // the stored score, a whole-number percentage of the round.
        Cap(
            label = "上次成绩",
            value = if (rounds == 0) "—" else "$lastScore%",
            modifier = Modifier.weight(1f)
        )
    }
}

@Composable
private fun Cap(label: String, value: String, modifier: Modifier = Modifier) {
    // Each cap is a bordered, rounded column with a small faint label above a larger value.
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(12.dp))
            .border(1.dp, GoldFaint, RoundedCornerShape(12.dp))
            .padding(vertical = 10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(label, color = InkFainter, fontSize = 10.sp, letterSpacing = 2.sp)
        Text(
            value, color = Ink, fontSize = 14.sp, letterSpacing = 1.sp,
            modifier = Modifier.padding(top = 4.dp)
        )
    }
}

@Composable
private fun Stars() {
    // The stars use the theme primary at 45% alpha, scaled down further for each star.
    val starColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.45f)
    Canvas(modifier = Modifier.fillMaxSize()) {
        // 几个固定位置的星点，越往后越淡
        val coords = listOf(
            Offset(size.width * 0.12f, size.height * 0.14f),
            Offset(size.width * 0.78f, size.height * 0.22f),
            Offset(size.width * 0.40f, size.height * 0.10f),
            Offset(size.width * 0.16f, size.height * 0.30f),
            Offset(size.width * 0.85f, size.height * 0.38f)
        )
        coords.forEachIndexed { i, c ->
            val a = (0.6f - i * 0.08f).coerceAtLeast(0.2f)
            drawCircle(starColor.copy(alpha = a), radius = 1.5f, center = c)
        }
    }
}
