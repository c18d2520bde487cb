package com.velrerel.quizbank.ui

/**
 * File-private; data-class equality compares navId, name and qids element by element.
 */
private data class KP(
    val navId: String,
    val name: String,
    val qids: List<String>,
)
