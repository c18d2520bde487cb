package com.velrerel.quizbank.ui

import androidx.compose.ui.unit.dp

// Shared icon size steps, from 16dp up to 40dp.
object IconSize {
    /**
     * The steps shrink by 8dp twice, then by 4dp from Medium down.
     */
    val Hero = 40.dp
    val Large = 32.dp
    val Medium = 24.dp
    val Normal = 20.dp
    val Small = 16.dp

    // 顶栏/按钮上的操作图标
    val topAction = Medium
}
