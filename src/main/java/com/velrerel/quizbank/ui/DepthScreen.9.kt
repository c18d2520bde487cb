package com.velrerel.quizbank.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// 深测页的底部统计卡片（今日已测深/连续天数/上次成绩）与背景星点。
// 引用了本文件其余部分定义的主题色（@Composable getter 的属性）：
//   GoldFaint, Ink, InkFainter

@Composable
private fun BottomCaps(rounds: Int, streakDays: Int, lastScore: Int) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Equal weights give the three cards the same width.
        Cap(label = "今日已测深", value = "已测 $rounds 轮", modifier = Modifier.weight(1f))
        Cap(label = "连续天数", value = "$streakDays 天", modifier = Modifier.weight(1f))
        // With zero rounds today the card shows a dash and ignores lastScore; otherwise it shows
        // the score out of 15.
        Cap(
            label = "上次成绩",
            value = if (rounds == 0) "—" else "$lastScore / 15",
            modifier = Modifier.weight(1f)
        )
    }
}

@Composable
private fun Cap(label: String, value: String, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(12.dp))
            .border(1.dp, GoldFaint, RoundedCornerShape(12.dp))
            .padding(vertical = 10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(label, color = InkFainter, fontSize = 10.sp, letterSpacing = 2.sp)
        Text(
            value, color = Ink, fontSize = 14.sp, letterSpacing = 1.sp,
            modifier = Modifier.padding(top = 4.dp)
        )
    }
}

@Composable
private fun Stars() {
    val starColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.45f)
    // Star positions are fractions of the canvas size, so they scale with the screen.
    Canvas(modifier = Modifier.fillMaxSize()) {
        // 几个固定位置的星点，越往后越淡
        val coords = listOf(
            Offset(size.width * 0.12f, size.height * 0.14f),
            Offset(size.width * 0.78f, size.height * 0.22f),
            Offset(size.width * 0.40f, size.height * 0.10f),
            Offset(size.width * 0.16f, size.height * 0.30f),
            Offset(size.width * 0.85f, size.height * 0.38f)
        )
        // Alphas fall by 0.08 per star, 0.6, 0.52, 0.44, 0.36 and 0.28, so the 0.2 floor only
        // applies from the seventh star on.
        coords.forEachIndexed { i, c ->
            val a = (0.6f - i * 0.08f).coerceAtLeast(0.2f)
            // The radius is in pixels, not dp, so the stars look smaller on denser screens.
            drawCircle(starColor.copy(alpha = a), radius = 1.5f, center = c)
        }
    }
}
