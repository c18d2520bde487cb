/*
 * Draws a progress button's content: a small ring that shows the share of units done, followed by
 * a label picked from the quiz flags. The ring is two arcs on the same inset rectangle. A faint
 * full circle sits under a progress arc. The caller owns every input, and this composable only
 * reads them, including celebrate.
 */
package com.velrerel.quizbank.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

/**
 * 做题进度按钮内容——圆形进度环 + 按钮文字（交卷 / 本节完成 / 答对了 / 下一题）。
 */
@Composable
internal fun RowScope.ProgressButtonContent(
    units: List<QuizUnit>,
    doneCount: Int,
    allDone: Boolean,
    isLastMock: Boolean,
    celebrate: MutableState<Boolean>,
) {
    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        Canvas(Modifier.size(15.dp)) {
            // The stroke is centred on the arc path, so insetting by half its width and shrinking
            // the size by the full width keeps the ring inside the 15dp canvas without clipping.
            val sw = 2.2.dp.toPx()
            val inset = sw / 2f
            // 背景整圈浅环
            drawArc(
                Color.White.copy(alpha = 0.28f), 0f, 360f, useCenter = false,
                topLeft = Offset(inset, inset), size = Size(size.width - sw, size.height - sw),
                style = Stroke(width = sw, cap = StrokeCap.Round),
            )
            // An empty units list gives 0 so there is no division by zero. For example, 3 of 12
            // done gives 0.25, which is a 90-degree sweep.
            val frac = if (units.isEmpty()) 0f else doneCount.toFloat() / units.size
            // 本节全部完成时进度弧换成深色，否则为浅暖色
            val ringColor = if (allDone) Color(0xFF5A3B00) else Color(0xFFF2DDA6)
            // Compose measures 0 degrees at three o'clock, so starting at -90 makes progress grow
            // clockwise from the top.
            drawArc(
                ringColor, -90f, frac * 360f, useCenter = false,
                topLeft = Offset(inset, inset), size = Size(size.width - sw, size.height - sw),
                style = Stroke(width = sw, cap = StrokeCap.Round),
            )
        }
        Spacer(Modifier.width(7.dp))
        // The order sets the priority. A last mock question always shows "交卷", even when allDone
        // or celebrate is true. Next come allDone, then a correct answer, then the default.
        Text(
            if (isLastMock) "交卷" else if (allDone) "本节完成 " else if (celebrate.value) "答对了 " else "下一题",
        )
    }
}
