/*
 * Display states for a listening question's answer options.
 */
package com.velrerel.quizbank.ui

// 听力题选项的显示状态
enum class ListenOptState {
    IDLE,
    RIGHT,
    WRONG,
    DIM,
}
