package com.velrerel.quizbank.ui

import com.velrerel.quizbank.data.Question
import com.velrerel.quizbank.data.SubQuestion

/** One question, or one sub-question of it, as a single quiz unit. */
internal data class QuizUnit(val qid: String, val question: Question, val sub: SubQuestion?, val subIndex: Int)
