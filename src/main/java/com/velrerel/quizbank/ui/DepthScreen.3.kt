package com.velrerel.quizbank.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.velrerel.quizbank.data.BankInfo
import com.velrerel.quizbank.data.Progress
import com.velrerel.quizbank.data.Question
import com.velrerel.quizbank.data.db.DepthRecord
import com.velrerel.quizbank.data.db.Grade
import com.velrerel.quizbank.data.db.judge
import com.velrerel.quizbank.domain.JudgementLine
import com.velrerel.quizbank.domain.JudgementRepo
import com.velrerel.quizbank.domain.Mood
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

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
    scope.launch {
        val qs = withContext(Dispatchers.IO) { loadDepthQuestions(context, bankId) }
        // On an empty result, the previous questions, index and phase are left unchanged.
        if (qs.isEmpty()) {
            Toast.makeText(context, "该题库暂无可用测深题目", Toast.LENGTH_SHORT).show()
            return@launch
        }
        setQuestions(questions, qs)
        // There is one null slot per question until it is answered, so results stays index-aligned
        // with questions for pick and next.
        results.clear(); repeat(qs.size) { results.add(null) }
        setIdx(idx, 0); setChosen(chosen, null)
        setVerse(verse, JudgementRepo.flowLine(Mood.IDLE, null))
        setPhase(phase, 1)
    }
}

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
    // A non-null choice means this question is already answered, so a second tap is ignored and
    // recorded only once. An index past the end means no question is loaded.
    if (readChosen(chosen) != null || readIdx(idx) >= readQuestions(questions).size) return
    val q = readQuestions(questions)[readIdx(idx)]
    setChosen(chosen, answer)
    val correct = judge(q.answerKey, answer) == Grade.CORRECT
    results[readIdx(idx)] = correct
    // 以测深模式记录作答。
    Progress.answer(bankId, q.id, "", q.answerKey, answer, mode = "depth")
    setVerse(verse, if (correct) JudgementRepo.flowLine(Mood.ADVANCE, readVerse(verse)?.text)
    else JudgementRepo.wrongLine(readBankInfo(bankInfo)?.courseName.orEmpty(), q.content, readVerse(verse)?.text))
}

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
    // Moving on requires an answer to the current question.
    if (readChosen(chosen) == null) return
    // size - 1 is the last index. With 5 questions, idx 4 leads to settlement.
    if (readIdx(idx) >= readQuestions(questions).size - 1) {
        // 末题 → 出结算。
        val correct = results.count { it == true }
        // The emptiness check is needed because all() on an empty list returns true.
        val allCorrect = readQuestions(questions).isNotEmpty() && results.all { it == true }
        setRecord(record, Progress.recordDepth(bankId, correct))
        // Stores today's round count minus one. For example, todayRounds 3 gives 2, and a null
        // record falls back to 1, giving 0.
        setRounds(rounds, (readRecord(record)?.todayRounds ?: 1) - 1)
        setVerse(verse, if (allCorrect) JudgementRepo.flowLine(Mood.ADVANCE, readVerse(verse)?.text)
        else JudgementRepo.cardLine(cardSubject))
        setPhase(phase, 2)
    } else {
        // Clearing the choice lets pick accept an answer for the new question.
        setIdx(idx, readIdx(idx) + 1); setChosen(chosen, null)
        setVerse(verse, JudgementRepo.flowLine(Mood.IDLE, readVerse(verse)?.text))
    }
}
