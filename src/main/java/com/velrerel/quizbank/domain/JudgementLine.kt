/*
 * Carries one line of text; gloss and source may be omitted when constructing.
 */
package com.velrerel.quizbank.domain

data class JudgementLine(
    val text: String,
    val gloss: String = "",
    val source: String = ""
)
