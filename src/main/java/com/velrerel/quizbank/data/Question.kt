/*
 * Holds one question with its options, answer key and explanations, and a non-empty subs list
 * makes it compound. isCorrect grades through the same judge function Progress.answer uses, so a
 * key checked here gets the same result that answer records.
 */
package com.velrerel.quizbank.data

import com.velrerel.quizbank.data.db.Grade
import com.velrerel.quizbank.data.db.judge

/** 题目模型。subs 非空即为复合题。 */
data class Question(
    val id: String,
    val type: String,
    val level: String,
    val content: String,
    val translation: String,
    val options: List<Option>,
    val answerKey: String,
    val englishWords: String,
    val resolve: String,
    val answerAnalysis: String,
    val subs: List<SubQuestion>,
) {
    val isCompound: Boolean get() = subs.isNotEmpty()
    /** 题型 11-17 为听音题。 */
    val isListening: Boolean get() = type.toIntOrNull()?.let { it in 11..17 } ?: false
    /** 所选键是否答对（与 Progress.answer 同一判分规则）。 */
    fun isCorrect(key: String): Boolean = judge(answerKey, key) == Grade.CORRECT
}
