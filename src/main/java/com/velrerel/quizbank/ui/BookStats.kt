package com.velrerel.quizbank.ui

/**
 * This value pairs the due and learned counts.
 */
internal data class BookStats(val due: Int, val learned: Int)
