package com.velrerel.quizbank.ui

import androidx.compose.ui.graphics.Color

// 色板条目：图标、名称、角标文字与背景/前景色
private data class Swatch(val icon: Int, val name: String, val corner: String, val bg: Color, val fg: Color)
