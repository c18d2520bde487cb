package com.velrerel.quizbank.ui

// 选项状态
private enum class OptState { IDLE, RIGHT, WRONG, ANSWER, PICKED }
