/*
 * Shows one line from JudgementRepo.wrongLine for a wrong question, chosen from the bank's course
 * name and the sub-question ask or the question content.
 */
package com.velrerel.quizbank.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.velrerel.quizbank.data.Question
import com.velrerel.quizbank.data.Repo
import com.velrerel.quizbank.data.SubQuestion
import com.velrerel.quizbank.domain.JudgementRepo

/** 错题金句：按课程名与题干取一行交给 WrongVerse。 */
internal class QuizScreenVerseItem(
    private val bankId: String,
    private val sub: SubQuestion?,
    private val q: Question,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // An unknown bankId gives an empty course name.
        val courseName = Repo.bank(bankId)?.courseName ?: ""
        WrongVerse(JudgementRepo.wrongLine(courseName, sub?.ask ?: q.content, null))
    }
}
