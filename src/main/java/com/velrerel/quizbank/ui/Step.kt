/*
 * Models a flow step: either one standalone question, or a main material question with its
 * sub-questions.
 */
package com.velrerel.quizbank.ui

import com.velrerel.quizbank.data.ListeningQuestion

// 流程步骤：单题 / 听力材料（主题目+小题）
sealed interface Step {
    data class Question(val q: ListeningQuestion) : Step
    data class Material(val main: ListeningQuestion, val subs: List<ListeningQuestion>) : Step
}
