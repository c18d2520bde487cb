package com.velrerel.quizbank.ui

/**
 * Private, so only code in this file can create it.
 */
private data class GradeLine(val main: String, val sub: String)
