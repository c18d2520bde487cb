/*
 * Pairs a group label with its judgement lines; equality compares both fields.
 */
package com.velrerel.quizbank.domain

data class CardGroup(
    val group: String,
    val lines: List<JudgementLine>
)
