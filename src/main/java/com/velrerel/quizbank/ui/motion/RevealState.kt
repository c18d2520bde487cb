package com.velrerel.quizbank.ui.motion

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color

// 涟漪细环状态：是否显示、圆心、半径与颜色。
internal data class RevealState(
    val active: Boolean = false,
    val origin: Offset = Offset.Zero,
    val radius: Float = 0f,
    val color: Color = Color.Black,
)
