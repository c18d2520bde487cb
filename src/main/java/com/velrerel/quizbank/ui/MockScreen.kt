/*
 * Runs the mock exam flow: a chooser between the listening paper and the speaking paper, a timed
 * quiz that draws a random paper and shows it one step at a time, and a result screen. Answers
 * stay only in a state map keyed by question ID until submit() scores them against each question's
 * key, saves a MockRecord through Progress and switches to the result view. The round counter ties
 * things together: bumping it draws a new paper, rebuilds the steps and restarts the countdown.
 * The two nav wrappers at the end link the screens through the "mock_quiz/{isListening}" route
 * argument.
 */
package com.velrerel.quizbank.ui

import androidx.compose.foundation.BorderStroke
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.velrerel.quizbank.currentEntry
import androidx.compose.ui.unit.sp

import com.velrerel.quizbank.data.LType
import com.velrerel.quizbank.data.ListeningData
import com.velrerel.quizbank.data.ListeningQuestion
import com.velrerel.quizbank.data.ListeningRepo
import com.velrerel.quizbank.data.Progress
import com.velrerel.quizbank.data.db.MockRecord

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/* ============================ 模拟测试 ============================ */

/** 模拟测试选卷：听力卷 / 会话卷 */
@Composable
fun MockScreen(onBack: () -> Unit, onStart: (listening: Boolean) -> Unit) {
    // The subtitle states the 100-point, 60-minute format that MockQuizScreen's 3600-second
    // countdown uses.
    Scaffold(
        topBar = { QuizTopBar("模拟测试", "100 分制 · 60 分钟", onBack) }, containerColor = MaterialTheme.colorScheme.background
    ) { pad ->
        Column(
            Modifier.fillMaxSize().padding(pad).padding(16.dp), verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // true tells the caller to open the listening paper; the description text is fixed
            // here and is not read from buildPaper.
            PaperCard(QhIcons.Headphones, "听力卷", "单句 10 · 对话 10 · 短文 3", MaterialTheme.colorScheme.primary) { onStart(true) }
            PaperCard(QhIcons.Messages, "会话卷", "朗读题 1 · 口述题 2 · 简答题 14", MaterialTheme.colorScheme.secondary) { onStart(false) }
        }
    }
}

/**
 * The whole card is the tap target, and the border uses the given color at 55% alpha so the two
 * papers differ by accent colour.
 */
@Composable
private fun PaperCard(icon: Int, title: String, desc: String, color: Color, onClick: () -> Unit) {
    Card(
        Modifier.fillMaxWidth().clickable(onClick = onClick), shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        border = BorderStroke(1.5.dp, color.copy(alpha = 0.55f))
    ) {
        Row(Modifier.fillMaxWidth().padding(20.dp), verticalAlignment = Alignment.CenterVertically) {
            QhIcon(
                icon, IconSize.Hero
            )
            Column(Modifier.weight(1f).padding(start = 16.dp)) {
                Text(title, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                Text(
                    desc, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.padding(top = 4.dp)
                )
            }
            Text("›", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 28.sp)
        }
    }
}

/**
 * Runs one timed mock exam. Questions load once off the main thread, with a spinner shown until
 * they arrive. Paper and steps are then derived from data, isListening and round, the bottom
 * buttons move through the steps, and submit() turns the answers map into a result that replaces
 * the quiz UI.
 */
@Composable
fun MockQuizScreen(isListening: Boolean, onBack: () -> Unit, onOpenPronounce: (String, String) -> Unit) {
    val context = LocalContext.current
    // produceState has no keys, so loading runs once while this screen stays in composition; null
    // means still loading.
    val data = produceState<ListeningData?>(null) { value = withContext(Dispatchers.IO) { loadMockQuizData(context) } }.value
    // The early return keeps every later remember from running until data exists, so a paper is
    // only built from loaded data.
    if (data == null) {
        Scaffold(topBar = { QuizTopBar("模拟测试", onBack = onBack) }) { p ->
            Box(Modifier.fillMaxSize().padding(p), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
        }; return
    }
    // Not keyed on isListening, so it survives a paper-type change; its only job is to act as a
    // remember key that forces a new random draw.
    var round by remember { mutableStateOf(0) }                                       // bump = 再来一次换一份
    var stepIdx by remember(isListening) { mutableStateOf(0) }
    // Values are the option letters "A" to "D" written by the option cards; a missing entry means
    // unanswered.
    val answers = remember(isListening) { mutableStateMapOf<String, String>() }       // 子题 ID -> 答案
    // 3600 seconds is the 60-minute exam length; elapsedMs is measured against it.
    var remaining by remember(isListening) { mutableStateOf(3600) }                   // 倒计时
    // A non-null value switches the screen to results; the third value is steps.size, so material
    // steps count toward it.
    var result by remember(isListening) { mutableStateOf<Triple<Double, Int, Int>?>(null) }   // (score, correct, total)
    // Starts at 100 and is replaced in submit() by the sum for the drawn paper.
    var fullScore by remember(isListening) { mutableStateOf(100.0) }                  // 满分（提交时由所组试卷算得）
    // Becomes true only from the result screen, which offers review only for the speaking paper.
    var review by remember(isListening) { mutableStateOf(false) }                     // 成绩页进入逐题回顾

    // 按卷型随机组卷，round 变化时重新抽题；扁平成步骤
    val paper = remember(data, isListening, round) { buildPaper(data, isListening) }
    // Uses the same keys as paper, so the steps always match the current draw.
    val steps: List<Step> = remember(data, isListening, round) { buildStepsFromQuestions(data, paper.map { it.q }) }
    val total = steps.size

    val subject = if (isListening) "听力卷" else "会话卷"

    // 整卷 60 分钟倒计时
    LaunchedEffect(isListening, round) { while (remaining > 0) { delay(1000); remaining -= 1 } }

    /** 单题得分 */
    fun scoreOf(q: ListeningQuestion): Double = when (q.type) {
        // Points per question type. Types not listed, such as the speaking types, score 0, so they
        // also add nothing to fullScore.
        LType.PICTURE -> 2.0
        LType.SENTENCE -> 2.0       // 听力卷单句每题 2 分（l02×10 = 20）
        LType.DIALOG -> 3.0   // 听力卷对话每题 3 分
        // SUB matches the 2.5 points that submit() gives to each passage sub-question.
        LType.SUB -> 2.5
        else -> 0.0
    }

    // The key is trimmed and uppercased before it is compared with the stored letter, so a key of
    // " b" matches "B". A null key never matches.
    fun submit() {
        var score = 0.0; var correct = 0
        paper.forEach {
            val q = it.q
            // A passage is not answered itself. Its sub-questions are looked up in the repo by the
            // passage ID and scored one by one at 2.5 each.
            if (q.type == LType.PASSAGE) {
                val subs = ListeningRepo.subQuestions(data, q.id)   // 短文：每个答对的小问得 2.5
                for (s in subs) { val ans = answers[s.id] ?: continue; if (s.key?.trim()?.uppercase() == ans) { correct += 1; score += 2.5 } }
            } else if (LType.isGraded(q.type)) {                    // 计分题：答对得分
                // return@forEach skips only this item, so an unanswered question adds zero and the
                // loop goes on.
                val ans = answers[q.id] ?: return@forEach
                if (q.key?.trim()?.uppercase() == ans) { correct += 1; score += scoreOf(q) }
            }
        }
        result = Triple(score, correct, total)
        // 满分按所组试卷计（l04 按小问数 × 2.5）；合计为 0 时取 100（避免除以 0）
        fullScore = paper.sumOf { if (it.q.type == LType.PASSAGE) ListeningRepo.subQuestions(data, it.q.id).size * 2.5 else if (LType.isGraded(it.q.type)) scoreOf(it.q) else 0.0 }
            .let { if (it <= 0.0) 100.0 else it }
        // Example: a score of 45 against a fullScore of 80 gives 56.25, which rounds to 56, and
        // listenJudge puts that in the lowest level. The fallback to 100 above keeps fullScore
        // positive, so the 0 branch is only a guard.
        val percent = if (fullScore <= 0.0) 0 else Math.round(score / fullScore * 100).toInt()
        // Counts only paper items that are graded themselves and were answered with a different
        // letter; unanswered items go to the unanswered field instead.
        val wrongCount = paper.count { LType.isGraded(it.q.type) && answers[it.q.id] != null && it.q.key?.trim()?.uppercase() != answers[it.q.id] }
        val (verdict, advice) = listenJudge(percent)
        // elapsedMs comes from the countdown: with 3000 seconds left, (3600 − 3000) × 1000 gives
        // 600000 ms. bankId keeps the two paper types apart.
        Progress.saveMockRecord(
            MockRecord(
                bankId = if (isListening) "listening" else "speaking", courseName = "听力与会话", paperId = "", paperName = subject,
                score = score, fullScore = fullScore, rate = percent,
                elapsedMs = (3600 - remaining) * 1000L,
                wrongCount = wrongCount, unanswered = steps.count { it is Step.Question && LType.isGraded(it.q.type) && answers[it.q.id] == null }, totalCount = total,
                judgeMain = verdict, judgeSub = advice, timestamp = System.currentTimeMillis(), detail = ""
            )
        )
    }

    // After submit the quiz UI is not composed at all; the results or the review take its place.
    if (result != null) {                                      // 已交卷：显示成绩或逐题回顾
        val (score, correct, tot) = result!!
        // Review replaces the results, and its back callback clears review to return to them.
        if (review) { MockReviewScreen(paper, { review = false }, onOpenPronounce); return }  // 逐题回顾
        // onAgain resets everything a new attempt needs. Bumping round draws a new paper and new
        // steps through their remember keys and restarts the LaunchedEffect countdown, and
        // remaining is set back to 3600 so the loop runs again.
        MockResultScreen(
            score, fullScore, correct, tot, onBack,
            onAgain = { round += 1; result = null; stepIdx = 0; answers.clear(); remaining = 3600 },   // 重新抽一份卷
            onReview = if (isListening) null else { { review = true } }   // 听力卷不提供回顾
        ); return
    }

    // Formats seconds as m:ss, so 3599 gives "59:59" and 65 gives "1:05"; minutes are not padded.
    val fmt: (Int) -> String = remember { { sec: Int -> "" + (sec / 60) + ":" + (sec % 60).toString().padStart(2, '0') } }
    Scaffold(
        topBar = {
            MockQuizTopBar(
                subject, total, fmt,
                onBack = onBack,
                curIdx = stepIdx, remaining = remaining
            )
        }, containerColor = MaterialTheme.colorScheme.background
    ) { pad ->
        Column(Modifier.fillMaxSize().padding(pad)) {
            // key(stepIdx) gives each step fresh remembered state, so the scroll position and
            // selFlash start over whenever the step changes.
            key(stepIdx) {
                val step = steps[stepIdx]
                // 只暂存作答于 answers[qid]，点选不揭晓对错、不锁定
                val selFlash = remember { mutableStateOf<String?>(null) }   // 最近一次点选的选项
                Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(14.dp)) {
                    when (step) {
                        is Step.Material -> MaterialContent(step.main, step.subs)
                        is Step.Question -> {
                            val q = step.q
                            if (LType.isGraded(q.type)) {   // 计分题：交卷后统一判分
                                // This is the letter currently chosen. The options below are built
                                // from t4 to t7 as A to D, dropping blank ones but keeping their
                                // letters, so with t6 blank the list is A, B, D.
                                val selAll = answers[q.id]
                                // 只保留非空选项
                                val opts = listOf("A" to q.t4.takeIf { !it.isNullOrBlank() }, "B" to q.t5.takeIf { !it.isNullOrBlank() }, "C" to q.t6.takeIf { !it.isNullOrBlank() }, "D" to q.t7.takeIf { !it.isNullOrBlank() }).mapNotNull { (k, v) -> v?.let { k to it } }
                                // Picture questions show the image from t1 above the audio; t0
                                // holds the audio for every graded type.
                                if (q.type == LType.PICTURE) ListeningImage(q.t1)
                                AudioRow(q.t0, if (q.type == LType.DIALOG) "播放对话" else "播放题目")
                                // 对话题附带文本时一并显示
                                if (q.type == LType.DIALOG) q.t2?.takeIf { it.isNotBlank() }?.let { Text(it, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant); Spacer(Modifier.height(8.dp)) }
                                Text(q.t3 ?: "", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Medium); Spacer(Modifier.height(14.dp))
                                Column(Modifier, Arrangement.spacedBy(10.dp)) {
                                    // Tapping a card overwrites any earlier choice, so answers can
                                    // change until submit, and nothing is revealed here.
                                    opts.forEach { (key, text) ->
                                        val sel = selAll == key
                                        // 点中只高亮，不判对错、不锁定
                                        Card(
                                            Modifier.fillMaxWidth().clickable { answers[q.id] = key; selFlash.value = key }, shape = RoundedCornerShape(12.dp),
                                            colors = CardDefaults.cardColors(containerColor = if (sel) MaterialTheme.colorScheme.primary.copy(alpha = 0.16f) else MaterialTheme.colorScheme.surface),
                                            border = BorderStroke(1.dp, if (sel) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outlineVariant)
                                        ) { optionContent(sel, key, text) }
                                    }
                                }
                            } else UngradedContent(q, showAnswer = false)   // 不计分题
                        }
                    }
                }
                // 计分题须作答后才能进入下一步
                val canAdvance = when (step) { is Step.Material -> true; is Step.Question -> !LType.isGraded(step.q.type) || answers[step.q.id] != null }
                // The Next button below is enabled only when canAdvance holds: material steps and
                // ungraded questions always pass, and graded questions need a stored answer.
                Column(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp)) {
                    // 口述题：显示控件条，不评分
                    if (step is Step.Question && LType.isSpeaking(step.q.type)) {
                        // Speaking questions get the control bar in exam mode with no score and a
                        // save callback that does nothing, so none of their input is graded or
                        // stored here.
                        ListeningControlBar(step.q, score = null, save = { _, _ -> }, isExam = true)
                    }
                    Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        // Submit is always enabled, so a paper can be handed in with steps
                        // unanswered; those count in the record's unanswered field.
                        OutlinedButton(
                            { submit() }, Modifier.weight(1f)
                        ) {
                            Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(2.dp)) {
                                QhIcon(QhIcons.CheckCircle, IconSize.topAction, MaterialTheme.colorScheme.primary)
                                Text("答完交卷", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelMedium)
                            }
                        }
                        // On the last step the same button submits instead of advancing, so
                        // stepIdx never goes past total − 1.
                        Button(
                            onClick = { if (stepIdx < total - 1) stepIdx += 1 else submit() }, modifier = Modifier.weight(1f),
                            enabled = canAdvance
                        ) { quizNextLabel(total, stepIdx) }
                    }
                }
            }   // key(stepIdx)
        }
    }
}

/**
 * Draws up to count random questions of one type. take returns fewer when the bank holds fewer,
 * and an empty list when none match.
 */
private fun pick(data: ListeningData, type: String, count: Int): List<ListeningQuestion> =
    data.questions.filter { it.type == type }.shuffled().take(count)

/** 组一份随机试卷：
 *  听力卷=单句(l02)10 × 2 + 对话(l03)10 × 3 + 短文(l04)3 × 10；
 *  会话卷=朗读(s01)1 × 10 + 口述(s02)2 × 10 + 简答(s03)14 × 5。 */
private fun buildPaper(data: ListeningData, isListening: Boolean): List<MockItem> {
    // Sections are added in a fixed order, with random picks inside each section. The second
    // MockItem value follows the points given in the doc comment.
    val list = ArrayList<MockItem>()
    if (isListening) {
        pick(data, LType.SENTENCE, 10).forEach { list.add(MockItem(it, 2.0)) }  // 20
        pick(data, LType.DIALOG, 10).forEach { list.add(MockItem(it, 3.0)) }  // 30
        // Each passage carries its own sub-questions, which submit() scores one by one.
        pick(data, LType.PASSAGE, 3).forEach { list.add(MockItem(it, 10.0)) }  // 30
    } else {
        pick(data, LType.SPEAK_PASSAGE, 1).forEach { list.add(MockItem(it, 10.0)) }  // 10
        pick(data, LType.SPEAK_QA, 2).forEach { list.add(MockItem(it, 10.0)) }  // 20
        pick(data, LType.SPEAK_TOPIC, 14).forEach { list.add(MockItem(it, 5.0)) }  // 70
    }
    return list
}

/** 成绩页：得分 / 满分、答对数与判级，可再来一份，会话卷可逐题回顾。 */
@Composable
private fun MockResultScreen(
    score: Double, fullScore: Double, correct: Int, total: Int, onBack: () -> Unit,
    onAgain: () -> Unit, onReview: (() -> Unit)?,
) {
    // Uses the same formula as submit(), so the verdict shown matches the one saved in the record.
    val percent = if (fullScore <= 0.0) 0 else Math.round(score / fullScore * 100).toInt()
    val (verdict, advice) = listenJudge(percent)
    Scaffold(topBar = { QuizTopBar("模拟测试成绩", onBack = onBack) }, containerColor = MaterialTheme.colorScheme.background) { pad ->
        Column(
            Modifier.fillMaxSize().padding(pad).padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text("%.1f".format(score), style = MaterialTheme.typography.displayMedium, fontWeight = FontWeight.Bold,
                color = MaterialTheme.colorScheme.primary)
            // The string template fills in $correct and $total first, and format then replaces
            // only %.0f with fullScore, so 87.5 shows as "88".
            Text("满分 %.0f · 答对 $correct / $total".format(fullScore), color = MaterialTheme.colorScheme.onSurfaceVariant)
            Text(verdict, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
            Text(advice, color = MaterialTheme.colorScheme.onSurfaceVariant)
            Spacer(Modifier.height(12.dp))
            // Calls onAgain, which draws a fresh random paper rather than repeating this one.
            Button(onClick = onAgain, modifier = Modifier.fillMaxWidth()) { Text("再来一份") }
            // Shown only when a callback is passed; MockQuizScreen passes null for the listening
            // paper.
            if (onReview != null) OutlinedButton(onClick = onReview, modifier = Modifier.fillMaxWidth()) { Text("逐题回顾") }
        }
    }
}

/** 听力模拟测试判级：≥90「乘风破浪」≥60「渐入佳境」<60「还需打磨」 */
private fun listenJudge(percent: Int): Pair<String, String> = when {
  // The branches are checked from the top, so 90 and above gets this level, 89 falls to the next
  // branch, and anything under 60 reaches else.
  percent >= 90 -> "乘风破浪" to "稳如磐石，听得准说得清"
  percent >= 60 -> "渐入佳境" to "继续磨砺，耳力渐长"
  else -> "还需打磨" to "再来一程，多听多练"
}

/**
 * The Boolean is written into the path, which gives "mock_quiz/true" or "mock_quiz/false".
 */
@Composable
internal fun mockScreen(nav: NavHostController) =
    MockScreen(onBack = { nav.popBackStack() }, onStart = { nav.navigate("mock_quiz/$it") })

/**
 * The ?: true default applies only when arguments is null, because Bundle.getBoolean returns false
 * for a missing key.
 */
@Composable
internal fun mockQuizScreen(nav: NavHostController) = MockQuizScreen(
    isListening = currentEntry().arguments?.getBoolean("isListening") ?: true,
    onBack = { nav.popBackStack() },
    onOpenPronounce = nav::openPronounce,
)
