/*
 * Runs the question screen for both instant-graded practice and timed mock exams. The route
 * functions read navigation arguments into QuizScreen, which loads questions off the main thread
 * through loadQuiz and splits them into answer units with unitsOf. Screen state lives in
 * remembered MutableState values that the top bar, bottom bar, body, sheets and dialogs read and
 * write. Practice taps go through pick into Progress and are graded at once. Mock taps collect in
 * a chosen map saved as a resumable session, and submitMock grades them together with gradeMock
 * before the result page reads the graded map.
 */
package com.velrerel.quizbank.ui

import android.content.Context
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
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
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.velrerel.quizbank.api.ShareHelper
import com.velrerel.quizbank.currentEntry
import com.velrerel.quizbank.data.Ans
import com.velrerel.quizbank.data.MockSession
import com.velrerel.quizbank.data.Progress
import com.velrerel.quizbank.data.Question
import com.velrerel.quizbank.data.Repo
import com.velrerel.quizbank.data.Settings
import com.velrerel.quizbank.data.db.Grade
import com.velrerel.quizbank.data.db.MockRecord
import com.velrerel.quizbank.data.db.judge
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

import com.velrerel.quizbank.ui.theme.QuizColors

/**
 * Answer card shown in the bottom sheet after a mock is submitted. It has a fixed six-column grid
 * with one numbered circle per unit, capped at 420dp high so long exams scroll inside the sheet.
 */
@Composable
private fun MockResultSheetContent(
    units: List<QuizUnit>,
    mockResult: Map<String, Boolean>,
    onOpenQuestion: (Int) -> Unit,
    showCard: MutableState<Boolean>
) {
    Column(
        modifier = Modifier.padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = "答题卡",
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.SemiBold
        )

        // 图例
        Row(
            modifier = Modifier.padding(top = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Only three legend entries are drawn, matching the three states MockResultCard can
            // produce.
            Legend(label = "未做", color = QuizColors.idle)
            Legend(label = "对", color = QuizColors.right)
            Legend(label = "错", color = QuizColors.wrong)
        }

        // 宫格
        LazyVerticalGrid(
            columns = GridCells.Fixed( 6),
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = 420.dp)
                .padding(vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The item count is units.size, so idx indexes units directly and is also the index
            // handed back through onOpenQuestion.
            items(units.size) { idx ->
                MockResultCard(units, mockResult, idx, onOpenQuestion, showCard)
            }
        }

        Spacer(Modifier.height(24.dp))
    }
}

/**
 * One circle of the result grid, coloured from the graded map alone.
 */
@Composable
private fun MockResultCard(
    units: List<QuizUnit>,
    mockResult: Map<String, Boolean>,
    idx: Int,
    onOpenQuestion: (Int) -> Unit,
    showCard: MutableState<Boolean>
) {
    // A true entry gives RIGHT and false gives WRONG. A missing qid gives NONE, which covers both
    // unanswered units and answered ones gradeMock left out as ungraded.
    val state = if (mockResult[units[idx].qid] == true) {
        CardState.RIGHT
    } else if (mockResult[units[idx].qid] == false) {
        CardState.WRONG
    } else {
        CardState.NONE
    }
    // Graded states use their text colour at 18% alpha as the fill, so the number stays readable
    // over its own tint.
    val bg = when (state) {
        CardState.RIGHT -> QuizColors.right.copy(alpha = 0.18f)
        CardState.WRONG -> QuizColors.wrong.copy(alpha = 0.18f)
        CardState.UNGRADED -> Color(0xFF5A7AF8).copy(alpha = 0.18f)
        CardState.ANSWERED -> QuizColors.brandGoldDeep.copy(alpha = 0.18f)
        CardState.NONE -> Color.White
    }
    val textColor = when (state) {
        CardState.RIGHT -> QuizColors.right
        CardState.WRONG -> QuizColors.wrong
        CardState.UNGRADED -> Color(0xFF5A7AF8)
        CardState.ANSWERED -> QuizColors.brandGoldDeep
        CardState.NONE -> Color(0xFF0F1A24)
    }
    Box(
        modifier = Modifier
            .size(44.dp)
            .clip(CircleShape)
            .background(bg)
            .border(0.dp, Color.Transparent, CircleShape)
            .clickable {
                // The sheet is hidden before the callback. In QuizScreen that callback leaves the
                // result page and enters review at the tapped index.
                showCard.value = false
                onOpenQuestion(idx)
            },
        contentAlignment = Alignment.Center
    ) {
        // Labels are 1-based: idx 0 shows "1".
        Text(
            text = (idx + 1).toString(),
            color = textColor,
            style = MaterialTheme.typography.labelMedium
        )
    }
}

/** 路由 quiz/{bankId}/{itemId}/{src}/{srcId}：按 src 取题练习（item/chapter/knowledge/paper/qid/wrong/star，record 为模考回看）。 */
@Composable
internal fun quizScreen(nav: NavHostController) {
    // The arguments bundle can be null, and any missing argument becomes an empty string rather
    // than failing.
    val a = currentEntry().arguments
    QuizRoute(nav, a?.getString("bankId").orEmpty(), a?.getString("itemId").orEmpty(), a?.getString("src").orEmpty(), a?.getString("srcId").orEmpty())
}

/** 路由 mock/{bankId}：按本课程考试题型抽一套模拟卷，限时作答。 */
@Composable
internal fun mockBankScreen(nav: NavHostController) =
    QuizRoute(nav, currentEntry().arguments?.getString("bankId").orEmpty(), "mock", "mock", "")

/**
 * Opening a related question navigates to quiz/{bank}/similar/qid/{id}. That screen loads the
 * single question, and because itemId "similar" differs from srcId, earlier saved answers are
 * still shown there.
 */
@Composable
private fun QuizRoute(nav: NavHostController, bankId: String, itemId: String, src: String, srcId: String) =
    QuizScreen(
        bankId, itemId, src, srcId,
        onBack = { nav.popBackStack() },
        onOpenQuestion = { b, q -> nav.navigate("quiz/$b/similar/qid/$q") },
        onNeedLogin = { nav.navigate("login") },
        onOpenProfile = { nav.navigate("profile") },
    )

/** 做题页：练习即时判分；src 为 mock/record 时是模拟考试（计时、交卷、成绩、回看）。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun QuizScreen(
    bankId: String, itemId: String, src: String, srcId: String,
    onBack: () -> Unit,
    onOpenQuestion: (String, String?) -> Unit,
    onNeedLogin: () -> Unit,
    onOpenProfile: () -> Unit,
) {
    // The context is read for preferences, package info and Repo loading, and it is passed down to
    // several child composables.
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // "record" counts as mock so a saved exam replays through the same exam UI, but it starts on
    // the result page.
    val mock = src == "mock" || src == "record"
    // 进度键：整库/目录项按 itemId，章节/知识点/试卷按其 id；错题、收藏、单题与模考不记进度
    val key = when (src) { "item" -> itemId; "chapter", "knowledge", "paper" -> srcId; else -> "" }
    // Stays true until the load effect has set every piece of state. The effects keyed on loading
    // wait for it to flip.
    var loading by remember { mutableStateOf(true) }
    val questions = remember { mutableStateOf<List<Question>>(emptyList()) }
    val title = remember { mutableStateOf("") }
    // Index into units, not into questions, so each sub-question of a compound question has its
    // own position.
    val index = remember { mutableStateOf(0) }
    // Bumped after every practice answer. remember blocks and reads keyed on it re-query Progress,
    // whose results Compose cannot observe.
    val tick = remember { mutableStateOf(0) }
    // Maps unit qid to the chosen answer string during a mock or a replayed record.
    val mockChosen = remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    // Holds only answered units that could be graded, as produced by gradeMock.
    val mockResult = remember { mutableStateOf<Map<String, Boolean>>(emptyMap()) }
    // Elapsed time is always now minus startTs. For a record both are rebuilt so the difference
    // equals the saved elapsedMs.
    val startTs = remember { mutableStateOf(0L) }
    val now = remember { mutableStateOf(System.currentTimeMillis()) }
    val showResult = remember { mutableStateOf(false) }
    val reviewing = remember { mutableStateOf(false) }
    // 0 means no confirm dialog. requestSubmit moves it to 1 on the first call and submits on the
    // second.
    val confirmStep = remember { mutableStateOf(0) }
    // Set while a delayed auto-advance is pending, so pick ignores taps on the old question.
    val pickLocked = remember { mutableStateOf(false) }
    val celebrate = remember { mutableStateOf(false) }
    val fullSparkle = remember { mutableStateOf(false) }
    val starSparkle = remember { mutableStateOf(false) }
    val showCard = remember { mutableStateOf(false) }
    val showFeedback = remember { mutableStateOf(false) }
    val showDiscuss = remember { mutableStateOf(false) }
    val shareQid = remember { mutableStateOf<String?>(null) }
    val shareStem = remember { mutableStateOf<String?>(null) }
    val shareIntro = remember { mutableStateOf(false) }
    val resumePrompt = remember { mutableStateOf<MockSession?>(null) }
    val showReminder = remember { mutableStateOf(false) }
    val dontRemind = remember { mutableStateOf(false) }
    val dictWord = remember { mutableStateOf<String?>(null) }
    // The guide shows until the "guide_shown" flag in the "quiz" preferences is true.
    val showGuide = remember { mutableStateOf(!ctx.getSharedPreferences("quiz", Context.MODE_PRIVATE).getBoolean("guide_shown", false)) }
    val starScale = remember { Animatable(1f) }
    val starRot = remember { Animatable(0f) }
    // After a wrong practice answer, pick asks this requester to scroll its target into view after
    // a delay.
    val resolveRequester = remember { BringIntoViewRequester() }

    // Keyed on all four route arguments, so a new destination reloads from scratch.
    LaunchedEffect(bankId, itemId, src, srcId) {
        // loadQuiz runs on the IO dispatcher, and the results are assigned back on the
        // composition's coroutine.
        val (t, qs) = withContext(Dispatchers.IO) { loadQuiz(ctx, bankId, itemId, src, srcId) }
        title.value = t
        questions.value = qs
        // Units are recomputed here because the remembered units value below has not yet seen the
        // new questions inside this coroutine.
        val us = unitsOf(qs)
        // srcId 命中某题（单题、解结）就从该题开始，否则接着上次的进度
        val open = us.indexOfFirst { it.qid == srcId || it.question.id == srcId }
        // Order of choice: a unit matching srcId, then 0 when there is no progress key, then saved
        // progress clamped to the list. With 10 units a saved 12 becomes 9; with no units the
        // range is 0..0.
        index.value = if (open >= 0) open else if (key.isEmpty()) 0 else Progress.last(bankId, key).coerceIn(0, maxOf(us.size - 1, 0))
        startTs.value = System.currentTimeMillis(); now.value = startTs.value
        // A record is found by comparing its timestamp as a string with srcId. If none matches,
        // this block is skipped.
        if (src == "record") Progress.mockRecords(bankId).firstOrNull { it.timestamp.toString() == srcId }?.let { rec ->
            val c = JSONObject(rec.detail).optJSONObject("chosen")
            // A missing "chosen" object leaves an empty map.
            mockChosen.value = c?.keys()?.asSequence()?.associateWith { c.optString(it) }.orEmpty()
            // startTs is set to timestamp minus elapsedMs, so the result page's elapsed time
            // reproduces the stored duration.
            startTs.value = rec.timestamp - rec.elapsedMs; now.value = rec.timestamp
            // The result is regraded from the saved choices rather than read from stored scores.
            mockResult.value = gradeMock(us, mockChosen.value)
            showResult.value = true
        }
        // This is set last so the effects keyed on loading see a complete state.
        loading = false
    }
    // Recomputed only when the questions list is replaced, for example by a resumed session.
    val units = remember(questions.value) { unitsOf(questions.value) }
    val courseName = Repo.bank(bankId)?.courseName.orEmpty()
    // English courses turn on tap-to-look-up words and the one-time reminder.
    val isEnglish = courseName.contains("英语")
    LaunchedEffect(loading) {
        // Runs both before and after loading, and it receives loading itself. A record passes its
        // srcId as a number, or 0 if it does not parse. Other sources pass -1.
        checkResumePrompt(mock, if (src == "record") srcId.toLongOrNull() ?: 0L else -1L, src, srcId, bankId, loading) { resumePrompt.value = it }
        if (!loading) checkReminder(isEnglish) { showReminder.value = it }
    }
    // The ticker restarts whenever the mode, result flag or review flag changes, and it receives
    // those states to decide for itself whether to update now.
    LaunchedEffect(loading, mock, showResult.value, reviewing.value) { if (!loading) quizScreenNowTicker(mock, showResult, reviewing, now) }
    // The remaining time is the exam length minus elapsed time. If mockDurationMinutes returned 90
    // and 100 seconds had passed, this gives 5,400,000 − 100,000 = 5,300,000 ms, and it can go
    // negative.
    val remainingMs = mockDurationMinutes(courseName) * 60_000L - (now.value - startTs.value)
    // This is keyed on the boolean rather than on remainingMs, so it fires once after loading and
    // again when the countdown crosses zero, not on every tick.
    LaunchedEffect(loading, remainingMs <= 0L) {
        if (!loading && units.isNotEmpty()) QuizScreenMockSubmitEffect(mock, remainingMs, showResult, reviewing, units, mockResult, bankId, courseName, src, srcId, startTs, mockChosen, itemId, title).execute()
    }

    // True only while a mock is still being answered, before submission and outside review.
    val mockDoing = mock && !showResult.value && !reviewing.value
    // 练错题、解结（src wrong，及绳上结单题：itemId 即题号）只显示本轮作答，之前的旧答案不锁题
    val roundStart = remember { System.currentTimeMillis() }
    val thisRoundOnly = src == "wrong" || (src == "qid" && itemId == srcId)
    // Returns the saved answer for a unit, or null if there is none or it is older than this
    // round.
    fun shownAns(qid: String) = Progress.ans(bankId, qid)?.takeIf { !thisRoundOnly || it.ts >= roundStart }
    // Branch order matters. An unfinished mock shows only ANSWERED or NONE, which hides
    // correctness. A submitted mock uses the graded map and falls back to UNGRADED for answered
    // but ungraded units. Practice states come from the saved answer.
    val cardStates = remember(units, tick.value, mockChosen.value, mockResult.value, mockDoing) {
        units.map { u ->
            val c = mockChosen.value[u.qid]
            // Mock modes never read Progress answers, so practice history does not leak into the
            // exam card.
            val a = if (mock) null else shownAns(u.qid)
            when {
                mockDoing -> if (c != null) CardState.ANSWERED else CardState.NONE
                mock -> mockResult.value[u.qid]?.let { if (it) CardState.RIGHT else CardState.WRONG } ?: if (c != null) CardState.UNGRADED else CardState.NONE
                a == null -> CardState.NONE
                !a.graded -> CardState.UNGRADED
                a.correct -> CardState.RIGHT
                else -> CardState.WRONG
            }
        }
    }
    // Counts every non-NONE card. During a mock this is the number of answered units, and the
    // confirm dialog and bottom bar rely on it.
    val doneCount = cardStates.count { it != CardState.NONE }
    // Null when there are no units or the index is out of range. Most of the UI below is skipped
    // in that case.
    val unit = units.getOrNull(index.value)
    // Keyed on the parent question id, so sub-units of one compound question share a single star
    // state.
    val starred = remember(unit?.question?.id, tick.value) { mutableStateOf(unit != null && Progress.isStarred(bankId, unit.question.id)) }
    // 回看时返回回到成绩页
    val back = { if (reviewing.value) { reviewing.value = false; showResult.value = true } else onBack() }
    // A failed lookup or a null versionName both become an empty string.
    val appVersion = remember { runCatching { ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName }.getOrNull() ?: "" }

    // The outer Box lets the guide overlay draw above the whole Scaffold, including its bars.
    Box(Modifier.fillMaxSize()) {
        Scaffold(
            topBar = {
                if (!loading && units.isEmpty()) EmptyQuizTopBarContent(back, title)()
                else QuizTopBarContent(title.value, units, mock, doneCount, remainingMs.coerceAtLeast(0L), index.value, reviewing.value, back) {
                    // Action buttons are hidden on the result page, so submitting cannot be
                    // triggered again there.
                    if (!showResult.value) QuizScreenActions(mock, units, bankId, itemId, courseName, src, srcId, reviewing, confirmStep, mockResult, startTs, showResult, mockChosen, title, showCard)()
                }
            },
            bottomBar = {
                if (unit != null && !showResult.value) QuizBottomBar(
                    units, bankId, key, starred, unit.question, ctx, scope, starScale, starRot, showFeedback, showDiscuss, mock,
                    doneCount, index, tick, starSparkle, reviewing, itemId, courseName, src, srcId, celebrate, confirmStep,
                    mockResult, startTs, showResult, mockChosen, title, fullSparkle,
                )
            },
        ) { pad ->
            if (loading) Box(Modifier.fillMaxSize().padding(pad), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
            else if (showResult.value) MockResultContent(pad, units, mockResult.value, mockChosen.value, now.value - startTs.value, bankId, showCard)
            else if (unit != null) {
                // Practice reads tick inside also, so the body recomposes after each answer. An
                // unfinished mock yields null so nothing is revealed. After submission an answer
                // is built that is correct only when mockResult holds true and graded only when
                // mockResult has an entry.
                val curAns = if (!mock) shownAns(unit.qid).also { tick.value }
                    else if (mockDoing) null
                    else mockChosen.value[unit.qid]?.let { Ans(bankId, itemId, mockResult.value[unit.qid] == true, it, 0L, mockResult.value.containsKey(unit.qid)) }
                // In mock modes the choice comes from mockChosen even while curAns is null, so the
                // selected option stays highlighted.
                val chosen = if (mock) mockChosen.value[unit.qid].orEmpty() else curAns?.chosen.orEmpty()
                // A null callback disables word taps for non-English courses.
                val wordClick: ((String) -> Unit)? = if (isEnglish) { w -> dictWord.value = w } else null
                QuizScreenBody(
                    units, bankId, key, index, unit.sub, unit.question, Settings.fontScale, curAns, wordClick, unit, Settings.lineScale,
                    mock, src, srcId, itemId, chosen, mockDoing, doneCount, scope, resolveRequester, ctx, courseName, onOpenQuestion,
                    onNeedLogin, onOpenProfile, tick, mockChosen, startTs, reviewing, showResult, questions, pickLocked, celebrate,
                    fullSparkle, shareQid, shareStem, shareIntro,
                )(pad)
            }
        }
        // The guide appears only after loading and only when there is something to practise.
        if (showGuide.value && !loading && units.isNotEmpty()) GuideOverlay(ctx, showGuide)()
    }

    // After submission the sheet shows the graded grid. Otherwise it shows the live answer card
    // built from cardStates.
    if (showCard.value) ModalBottomSheet(onDismissRequest = { showCard.value = false }) {
        // Tapping a graded cell leaves the result page, enters review mode and jumps to that unit.
        // The back action later returns to the results.
        if (showResult.value) MockResultSheetContent(units, mockResult.value, { i -> showResult.value = false; reviewing.value = true; index.value = i }, showCard)
        else with(AnswerCardSheet(units, cardStates, bankId, key, mock, showResult, reviewing, index, showCard)) { invoke() }
    }
    // Discussion is tied to the current unit, so the sheet needs a non-null unit.
    if (showDiscuss.value && unit != null) ModalBottomSheet(onDismissRequest = { showDiscuss.value = false }) {
        with(DiscussBoxCardContent(bankId, unit, onNeedLogin, onOpenProfile)) { Content() }
    }
    // 纠错：报告本题的题干/选项/答案或解析有误
    if (showFeedback.value && unit != null) FeedbackDialog(bankId, unit.qid, appVersion) { showFeedback.value = false }
    // Confirm calls requestSubmit again. With confirmStep already 1, that resets it to 0 and
    // submits. With 50 units and 47 answered, the text reports 3 unanswered.
    if (confirmStep.value > 0) AlertDialog(
        onDismissRequest = { confirmStep.value = 0 },
        confirmButton = {
            TextButton(onClick = {
                requestSubmit(confirmStep, units, mockResult, bankId, courseName, src, srcId, startTs, showResult, reviewing, mockChosen, itemId, title)
            }) { Text("交卷") }
        },
        dismissButton = { TextButton(onClick = { confirmStep.value = 0 }) { Text("继续作答") } },
        title = { Text("确认交卷") },
        text = { Text(if (doneCount < units.size) "还有 ${units.size - doneCount} 题未作答，交卷后不能再改。" else "交卷后不能再改。") },
    )
    // "Restart" clears the stored session so it is not offered again. Resuming is left to
    // QuizResumeButton, which receives the questions, index and chosen state to restore.
    resumePrompt.value?.let { session ->
        AlertDialog(
            onDismissRequest = { resumePrompt.value = null },
            confirmButton = { QuizResumeButton(session, ctx, bankId, mockChosen, startTs, resumePrompt, questions, index)() },
            dismissButton = { TextButton(onClick = { resumePrompt.value = null; Progress.clearMockSession() }) { Text("重新开始") } },
            title = { Text("有未交卷的模拟") },
            text = { Text("上次已答 ${session.chosen.size} 题，可接着作答。") },
        )
    }
    // Confirming records that the intro was shown before sharing the stem and link stored in
    // shareStem and shareQid.
    if (shareIntro.value) AlertDialog(
        onDismissRequest = { shareIntro.value = false },
        confirmButton = {
            TextButton(onClick = {
                shareIntro.value = false
                ShareHelper.markIntroShown(ctx)
                ShareHelper.shareQuestion(ctx, courseName, shareStem.value.orEmpty(), shareQid.value.orEmpty())
            }) { Text("去分享") }
        },
        dismissButton = { TextButton(onClick = { shareIntro.value = false }) { Text("取消") } },
        title = { Text("分享本题") },
        text = { Text("分享的是题干和本题链接，好友打开链接即可看到这道题。") },
    )
    if (showReminder.value) AlertDialog(
        onDismissRequest = { showReminder.value = false },
        confirmButton = { ReminderTextButton(dontRemind, showReminder)() },
        title = { Text("点词查词") },
        text = {
            Column {
                Text("作答后点题干或选项里的英文单词，即可查词并加入生词本。")
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // dontRemind is read by ReminderTextButton when the dialog is dismissed
                    // through it.
                    Checkbox(dontRemind.value, { dontRemind.value = it })
                    Text("不再提醒")
                }
            }
        },
    )
    // The dialog appears whenever a word is set and closes by clearing it.
    dictWord.value?.let { w -> DictDialog(w, Repo.dict(w)) { dictWord.value = null } }
}

/** 题目拆成作答单元：复合题每个小题一单元（qid 为小题 itemId），其余一题一单元。 */
internal fun unitsOf(qs: List<Question>): List<QuizUnit> = qs.flatMap { q ->
    if (q.subs.isEmpty()) listOf(QuizUnit(q.id, q, null, -1)) else q.subs.mapIndexed { i, s -> QuizUnit(s.itemId, q, s, i) }
}

/** 按 src 取标题与题目；id 可以是小题 itemId（错题），此时取其所属大题。 */
private fun loadQuiz(ctx: Context, bankId: String, itemId: String, src: String, srcId: String): Pair<String, List<Question>> {
    // Repo is initialised before any catalog or question lookup below.
    Repo.init(ctx)
    // A mock draws a fresh set and skips the catalog, so it always gets this fixed title.
    if (src == "mock") return "模拟考试" to Repo.drawMock(ctx, bankId)
    val cat = Repo.catalog(ctx, bankId)
    // "item" routes identify their list by itemId, and all other sources by srcId.
    val id = if (src == "item") itemId else srcId
    val paper = cat?.papers?.firstOrNull { it.paperId == id }
    // The record is matched the same way QuizScreen matches it, by timestamp string.
    val rec = if (src == "record") Progress.mockRecords(bankId).firstOrNull { it.timestamp.toString() == srcId } else null
    // Catalog ids are tried as item, then chapter, then knowledge point, then paper. "all" takes
    // every question in the bank. Unknown ids or a missing record end as an empty list.
    val ids = when (src) {
        "record" -> rec?.let { JSONObject(it.detail).optJSONArray("qids") }?.let { a -> List(a.length()) { a.optString(it) } }
        "wrong" -> Progress.wrongIds(bankId)
        "star" -> Progress.starIds(bankId)
        "qid" -> listOf(srcId)
        else -> if (id == "all") Repo.questions(ctx, bankId).map { it.id }
            else cat?.itemQuestions?.get(id) ?: cat?.chapterQuestions?.get(id) ?: cat?.knowledgeQuestions?.get(id) ?: paper?.questionIds
    }.orEmpty()
    val idx = Repo.index(ctx, bankId)
    val all = Repo.questions(ctx, bankId)
    // An id not in the index is treated as a sub-question itemId, and its parent is loaded.
    // distinct keeps one copy when several subs of the same parent are listed: ids [s1, s2] from
    // question Q give [Q], which unitsOf expands back into all of Q's subs.
    val qs = ids.mapNotNull { q -> idx[q] ?: all.firstOrNull { p -> p.subs.any { it.itemId == q } } }.distinct()
    // The title falls back through paper display name, catalog entry name and chapter or knowledge
    // node name, then to "顺序练习".
    val title = when (src) {
        "record" -> rec?.paperName.orEmpty()
        "wrong" -> "错题本"
        "star" -> "收藏夹"
        "qid" -> Repo.bank(bankId)?.bankName.orEmpty()
        else -> cat?.let { c -> paper?.let { Repo.paperDisplayName(c, it.paperId) }
            ?: (c.top + c.center + c.bottom).firstOrNull { it.itemId == id }?.itemName
            ?: (c.chapters + c.knowledge).flatMap { it.flatten() }.firstOrNull { it.first.navId == id }?.first?.navName }
            ?: "顺序练习"
    }
    return title to qs
}

/** 跳到第 i 题（越界不动），有进度键时记下进度。 */
internal fun gotoQuestion(units: List<QuizUnit>, bankId: String, key: String, index: MutableState<Int>, i: Int) {
    // Any index outside the units is ignored, including negatives, so callers can pass index ± 1
    // freely.
    if (i !in units.indices) return
    index.value = i
    // Progress is stored only for sources with a key, so wrong, star, single-question and mock
    // sessions leave no saved position.
    if (key.isNotEmpty()) Progress.setLast(bankId, key, i)
}

/** 选项作答。模考：记下所选、存续考，稍停后下一题；练习：判分记录，答对稍停后下一题，答错滚到解析。 */
internal fun pick(
    mock: Boolean, mockChosen: MutableState<Map<String, String>>, bankId: String, startTs: MutableState<Long>,
    src: String, srcId: String, itemId: String, doneCount: Int, units: List<QuizUnit>, scope: CoroutineScope,
    reviewing: MutableState<Boolean>, pickLocked: MutableState<Boolean>, showResult: MutableState<Boolean>,
    questions: MutableState<List<Question>>, tick: MutableState<Int>, celebrate: MutableState<Boolean>,
    fullSparkle: MutableState<Boolean>, index: MutableState<Int>, key: String, resolveRequester: BringIntoViewRequester,
    qid: String, answerKey: String, answer: String,
) {
    // Taps are dropped during a pending auto-advance, in review and on the result page.
    if (pickLocked.value || reviewing.value || showResult.value) return
    // A mock always locks and advances, whatever the choice, and reveals nothing.
    if (mock) {
        recordMockChoice(bankId, qid, answer, mockChosen, questions, startTs, src, srcId)
        pickLocked.value = true
        scope.launch { advanceAfterDelay(units, celebrate, pickLocked, index, bankId, key) }
        return
    }
    // The answer is graded and stored by Progress, and the tick bump refreshes cards and the shown
    // answer. Any non-correct grade leads to the scroll toward the resolution instead of
    // advancing.
    val g = Progress.answer(bankId, qid, itemId, answerKey, answer)
    tick.value++
    if (g == Grade.CORRECT) {
        celebrate.value = true
        // doneCount predates this answer, hence + 1. Answering the 20th of 20 units with 19 done
        // triggers the full sparkle.
        if (doneCount + 1 >= units.size) fullSparkle.value = true
        // On the last unit there is nowhere to go, so only the celebration is timed out and
        // nothing is locked.
        if (index.value < units.size - 1) {
            pickLocked.value = true
            scope.launch { advanceAfterDelay(units, celebrate, pickLocked, index, bankId, key) }
        } else scope.launch { celebrateAfterDelay(celebrate) }
    } else scope.launch { bringIntoViewAfterDelay(resolveRequester) }
}

/** 模考作答：记下所选，并存为未交卷的考试以便续考。 */
internal fun recordMockChoice(
    bankId: String, qid: String, answer: String, mockChosen: MutableState<Map<String, String>>,
    questions: MutableState<List<Question>>, startTs: MutableState<Long>, src: String, srcId: String,
) {
    // A new map is assigned, so observers see the change. A repeated qid overwrites the earlier
    // choice.
    mockChosen.value = mockChosen.value + (qid to answer)
    // The session stores parent question ids rather than unit qids, plus the start time and the
    // paper id only for paper sources.
    Progress.saveMockSession(MockSession(bankId, questions.value.map { it.id }, mockChosen.value, startTs.value, if (src == "paper") srcId else ""))
}

/** 手动交卷：第一步弹确认，确认后交卷。 */
internal fun requestSubmit(
    confirmStep: MutableState<Int>, units: List<QuizUnit>, mockResult: MutableState<Map<String, Boolean>>,
    bankId: String, courseName: String, src: String, srcId: String, startTs: MutableState<Long>,
    showResult: MutableState<Boolean>, reviewing: MutableState<Boolean>, mockChosen: MutableState<Map<String, String>>,
    itemId: String, title: MutableState<String>,
) {
    // The first call only opens the dialog. The submit happens on the confirmed second call.
    if (confirmStep.value == 0) { confirmStep.value = 1; return }
    confirmStep.value = 0
    submitMock(units, mockResult, bankId, courseName, src, srcId, startTs, showResult, reviewing, mockChosen, itemId, title)
}

/** 判分（不判分的题不计入）、记作答、存成绩、清掉续考，转到成绩页。 */
internal fun submitMock(
    units: List<QuizUnit>, mockResult: MutableState<Map<String, Boolean>>, bankId: String, courseName: String,
    src: String, srcId: String, startTs: MutableState<Long>, showResult: MutableState<Boolean>,
    reviewing: MutableState<Boolean>, mockChosen: MutableState<Map<String, String>>, itemId: String, title: MutableState<String>,
) {
    // The choices are snapshotted once, so grading, stored answers and the record all use the same
    // map.
    val chosen = mockChosen.value
    mockResult.value = gradeMock(units, chosen)
    // Every answered unit goes through Progress with writeWrong = false and source "mock", using
    // the sub-question's answer key when there is one.
    for (u in units) chosen[u.qid]?.let { Progress.answer(bankId, u.qid, itemId, u.sub?.answerKey ?: u.question.answerKey, it, writeWrong = false, source = "mock") }
    val right = mockResult.value.count { it.value }
    // Integer division truncates: 17 right of 23 gives 1700 / 23 = 73. An empty exam scores 0
    // instead of dividing by zero.
    val rate = if (units.isEmpty()) 0 else right * 100 / units.size
    val line = bankJudge(rate)
    // One timestamp feeds both elapsedMs and the record key that later "record" routes match by
    // string.
    val ts = System.currentTimeMillis()
    // detail keeps distinct parent ids under "qids" and the choice map under "chosen", the two
    // keys loadQuiz and QuizScreen read back when replaying.
    Progress.saveMockRecord(MockRecord(
        bankId = bankId, courseName = courseName, paperId = if (src == "paper") srcId else "", paperName = title.value,
        score = right.toDouble(), fullScore = units.size.toDouble(), rate = rate, elapsedMs = ts - startTs.value,
        wrongCount = mockResult.value.count { !it.value }, unanswered = units.count { it.qid !in chosen }, totalCount = units.size,
        judgeMain = line.main, judgeSub = line.sub, timestamp = ts,
        detail = JSONObject().put("qids", JSONArray(units.map { it.question.id }.distinct())).put("chosen", JSONObject(chosen)).toString(),
    ))
    // The resumable session is cleared only after the record is saved.
    Progress.clearMockSession()
    reviewing.value = false
    // Clearing reviewing first makes back navigation from the result page leave the screen.
    showResult.value = true
}

/** qid → 是否答对；未答与不判分的题不在其中。 */
internal fun gradeMock(units: List<QuizUnit>, chosen: Map<String, String>): Map<String, Boolean> =
    units.mapNotNull { u ->
        val g = chosen[u.qid]?.let { judge(u.sub?.answerKey ?: u.question.answerKey, it) }
        // Unanswered units and UNGRADED results are left out entirely, so absence in the map never
        // means wrong.
        if (g == null || g == Grade.UNGRADED) null else u.qid to (g == Grade.CORRECT)
    }.toMap()

/**
 * Thresholds are inclusive. 90 or more gets the top line, 60 to 89 the middle one, and a rate of
 * 73 lands in the middle.
 */
private fun bankJudge(rate: Int): GradeLine = when {
    rate >= 90 -> GradeLine("乘风破浪", "稳如磐石，保持手感")
    rate >= 60 -> GradeLine("渐入佳境", "错题回炉，再上一层")
    else -> GradeLine("还需打磨", "先攻错题，再来一卷")
}

/** 模考成绩页：得分环、判词、用时与正确率，答题卡与一键加入错题本。 */
@Composable
private fun MockResultContent(
    pad: PaddingValues, units: List<QuizUnit>, mockResult: Map<String, Boolean>, mockChosen: Map<String, String>,
    elapsed: Long, bankId: String, showCard: MutableState<Boolean>,
) {
    // Both animations start from 0 and are played once, when the result page first composes.
    val ringAnim = remember { Animatable(0f) }
    val judgeAnim = remember { Animatable(0f) }
    LaunchedEffect(Unit) { playMockResultAnimations(ringAnim, judgeAnim) }
    val right = mockResult.count { it.value }
    // Same truncating formula as submitMock, so the page matches the stored rate.
    val rate = if (units.isEmpty()) 0 else right * 100 / units.size
    // Only units graded false count, so unanswered or ungraded units are never offered for the
    // wrong book.
    val wrongUnits = units.filter { mockResult[it.qid] == false }
    // Null until the button is pressed. After that the count is shown and the button stays
    // disabled.
    val addedCount = remember { mutableStateOf<Int?>(null) }
    LazyColumn(
        Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(Color(0xFF0B3052), Color(0xFF12477A)))).padding(pad),
        contentPadding = PaddingValues(16.dp),
    ) {
        item { MockResultScoreItem(right.toDouble(), units.size.toDouble(), ringAnim) }
        item { JudgeLineItem(judgeAnim, bankJudge(rate))(this) }
        // Unanswered units are counted from the choice map, not from the graded map.
        item { ResultFootItem(elapsed, units, wrongUnits, rate, units.count { it.qid !in mockChosen })(this) }
        item {
            Row(Modifier.fillMaxWidth().padding(top = 16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                OutlinedButton(onClick = { showCard.value = true }, modifier = Modifier.weight(1f)) { Text("答题卡 · 回看", color = Color.White) }
                // Only calls to Progress.addWrong that return true are counted. The button is
                // enabled once, and only when there are wrong units.
                Button(
                    onClick = { addedCount.value = wrongUnits.count { Progress.addWrong(bankId, it.qid) } },
                    enabled = addedCount.value == null && wrongUnits.isNotEmpty(),
                    modifier = Modifier.weight(1f),
                ) { AddWrongButtonLabel(addedCount)(this) }
            }
        }
    }
}
