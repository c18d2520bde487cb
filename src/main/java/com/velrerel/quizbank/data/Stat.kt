package com.velrerel.quizbank.data

/** 单个练习口径的进度统计:已做 / 已批改(对+错) / 正确 / 错误 / 正确率 */
data class Stat(val done: Int, val correct: Int, val graded: Int = correct) {
    val wrong get() = graded - correct
    /**
     * Zero graded answers gives a rate of 0 instead of dividing by zero.
     */
    val rate get() = if (graded == 0) 0f else correct.toFloat() / graded }
