/*
 * Holds an identified, named set of judgement lines with subject and keywords.
 */
package com.velrerel.quizbank.domain

data class Block(
    val id: String,
    val subject: String,
    val name: String,
    val keywords: List<String>,
    val lines: List<JudgementLine>
)
