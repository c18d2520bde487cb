package com.velrerel.quizbank.ui

/** 成绩判词：主句与副句。 */
internal data class GradeLine(val main: String, val sub: String)
