/*
 * Turns a saved mock session back into the live quiz state when tapped. On click it clears the
 * resume prompt, copies the session's questions, chosen answers and start time into the screen's
 * shared state holders, and moves back to the first question.
 */
package com.velrerel.quizbank.ui

import android.content.Context
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.velrerel.quizbank.data.MockSession
import com.velrerel.quizbank.data.Question
import com.velrerel.quizbank.data.Repo

internal class QuizResumeButton(
    private val session: MockSession,
    private val context: Context,
    private val bankId: String,
    private val mockChosen: MutableState<Map<String, String>>,
    private val startTs: MutableState<Long>,
    private val resumePrompt: MutableState<MockSession?>,
    private val questions: MutableState<List<Question>>,
    private val index: MutableState<Int>
) {
@Composable
    operator fun invoke() {
        // Question ids that are not in the bank index are dropped. If none of them resolve, the
        // current question list is kept, but the answers and start time are still restored.
        TextButton(onClick = {
            resumePrompt.value = null
            val qs = session.questionIds.mapNotNull { Repo.index(context, bankId)[it] }
            if (qs.isNotEmpty()) questions.value = qs
            mockChosen.value = session.chosen
            startTs.value = session.startTs
            index.value = 0
        }) {
            Text("继续上次的模拟")
        }
    }
}
