package com.velrerel.quizbank.data

/** SRS 单词状态机 */
enum class WordState { NEW, LEARNING, REVIEW, MASTERED }
