package com.velrerel.quizbank.ui

// 选项状态
internal enum class OptState { IDLE, RIGHT, WRONG, ANSWER, PICKED }
