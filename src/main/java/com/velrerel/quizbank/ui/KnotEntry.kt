package com.velrerel.quizbank.ui

// Where a question sits: its course, its bank and its position there.
internal data class KnotEntry(
    val course: String,
    val bankId: String,
    val bankName: String,
    val questionId: String,
    val index: Int,
)
