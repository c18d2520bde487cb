package com.velrerel.quizbank.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.velrerel.quizbank.data.BankInfo
import com.velrerel.quizbank.data.Progress
import com.velrerel.quizbank.data.Question
import com.velrerel.quizbank.data.Repo
import com.velrerel.quizbank.data.db.DepthRecord
import com.velrerel.quizbank.domain.JudgementLine
import java.util.Calendar

// ===== 深渊凹洞 Composable =====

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
    val entry = remember { mutableStateOf<DepthRecord?>(Progress.depth(bankId)) }
    val concealed = remember { mutableStateOf(0) }
    val dayOfYear = remember { Calendar.getInstance().get(Calendar.DAY_OF_YEAR) }

    // Captured once when the screen enters composition, so a screen left open past midnight keeps
    // the earlier day's stamp. dayOfYear behaves the same way.
    val todayDate = remember { dayStamp() }
    LaunchedEffect(bankId) { bank.value = Repo.bank(bankId) }

    val d = entry.value
    // A record from an earlier day contributes no rounds and no best score. The streak is read
    // without checking the date.
    val todayRounds = if (d?.todayDate == todayDate) entry.value!!.todayRounds else 0
    val todayBest = if (d != null && d.todayDate == todayDate) d.todayBest else 0
    val streak = d?.streak ?: 0

    fun startRound() {
        val qs = Engage.begin(context, scope, answers, bankId)
        questions.value = qs
        index.value = 0
        selected.value = null
        judgement.value = null
        phase.value = 1
    }

    fun pick(key: String) {
        // Only the first tap on a question counts. Later taps return here until next() clears the
        // selection.
        if (selected.value != null) return
        selected.value = key
        val q = questions.value.getOrNull(index.value) ?: return
        val after = Progress.gazeDrill(bankId, bank.value, q)
        // answers holds one Boolean per answered question, in order. The finish score counts its
        // true entries.
        answers.add(q.isCorrect(key))
        judgement.value = after
    }

    fun next() {
        if (index.value + 1 >= questions.value.size) {
            // 轮次结束：记下本轮正确率并刷新今日记录
            val total = questions.value.size
            // Whole-number percentage of correct answers, rounded down: 7 of 10 gives 70, 2 of 3
            // gives 66. An empty round scores 0 instead of dividing by zero.
            concealed.value = if (total > 0) answers.count { it } * 100 / total else 0
            // The returned record replaces entry, so the bottom caps show the updated rounds, best
            // score and streak.
            entry.value = Progress.finishDepthRound(bankId, todayDate, concealed.value)
            phase.value = 2
        } else {
            index.value++
            selected.value = null
            judgement.value = null
        }
    }

    Box(Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(MaterialTheme.colorScheme.background, MaterialTheme.colorScheme.surfaceVariant)))) {

        Stars()
        // 右上角装饰：金色光晕与月面
        Box(Modifier.align(Alignment.TopEnd).padding(end = 36.dp, top = 44.dp).size(34.dp)) {
            Box(Modifier.size(54.dp).align(Alignment.Center).clip(CircleShape).background(getGold().copy(alpha = 0.10f)))
            Box(Modifier.size(26.dp).align(Alignment.Center).clip(CircleShape).background(Color(0xFFF2E8CC)))
        }

        Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {

            val info = bank.value
            DepthTopBar(
                info?.courseName ?: "",
                info?.bankName ?: "",
                onBack,
                if (phase.value == 1 && questions.value.isNotEmpty()) "${index.value + 1} / ${questions.value.size}" else null,
            )

            when (phase.value) {
                0 -> {
                    // weight(1f) lets the card scroll while BottomCaps stays pinned below it.
                    Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
                        EntryCard(todayDate, onOpenKnot, ::startRound)
                        Spacer(Modifier.height(20.dp))
                    }
                    BottomCaps(todayRounds, streak, todayBest)
                    Spacer(Modifier.height(18.dp))
                }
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
                        FinishCard(questions.value.size, correct, judgement.value, concealed.value, dayOfYear, answers, ::startRound)
                        Spacer(Modifier.height(20.dp))
                    }
                    BottomCaps(todayRounds, streak, todayBest)
                    Spacer(Modifier.height(18.dp))
                }
            }
        }
    }
}
