/*
 * Fixed feedback colors for answer options that do not change with the active Material color
 * scheme.
 */
package com.velrerel.quizbank.ui.theme

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

// 选项反馈语义色（非 Material 角色：正确/错误/未选）+ 渐变
object QuizColors {
    val right = Color(0xFF7FC2AC)
    val wrong = Color(0xFF9C3A2D)
    val idle = Color(0xFF9AA6B4)
    val brandGoldBright = Color(0xFFF2DDA6)
    val brandGoldDeep = Color(0xFFD3AC63)

    /**
     * Both gradients fade from left to right, and past the 0.78 stop the second color holds to the
     * right edge.
     */
    val rightBg = Brush.horizontalGradient(
        0.00f to Color(0x477FC2AC),
        0.78f to Color(0x1C7FC2AC),
    )
    val wrongBg = Brush.horizontalGradient(
        0.00f to Color(0x52782820),
        0.78f to Color(0x21782820),
    )
}
