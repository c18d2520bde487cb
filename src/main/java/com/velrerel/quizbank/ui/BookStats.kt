package com.velrerel.quizbank.ui

/**
 * This file-private value pairs the due and learned counts.
 */
private data class BookStats(val due: Int, val learned: Int)
