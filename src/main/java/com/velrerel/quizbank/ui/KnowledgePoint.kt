package com.velrerel.quizbank.ui

/**
 * Knowledge point; data-class equality compares navId, name and qids element by element.
 */
internal data class KnowledgePoint(
    val navId: String,
    val name: String,
    val qids: List<String>,
)
