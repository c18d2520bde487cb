/*
 * Draws a full-screen pre-exam card for a mock test and hands control back through one callback,
 * onEnter. ExamEntryCard stacks three layers inside one Box: a static grid drawn on a Canvas, a
 * cyan scan line whose height comes from an endless animation, and a Column with the header, the
 * parameter card, the notice panel, the gold button and the footer. onEnter is wired to both a tap
 * anywhere on the outer Box and a click on the button. ParamItem and NoticeLine only lay out the
 * text they are given, and the private colours below are shared by all three composables.
 */
package com.velrerel.quizbank.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Shared palette. The three navy shades make the page gradient from top to bottom, the gold pair
 * fills the enter button, and Cyan is reused at different alphas for status text, borders, corner
 * brackets and the scan line.
 */
private val NavyTop   = Color(0xFF0B3052)
private val NavyMid   = Color(0xFF12477A)
private val NavyBot   = Color(0xFF1B5AA0)
private val GoldBright = Color(0xFFF2DDA6)
private val GoldDeep   = Color(0xFFD3AC63)
private val Cyan       = Color(0xFF4FC3F7)

/** 模拟考试时长（分钟），各科相同 */
internal fun mockDurationMinutes(courseName: String): Int = 100

/**
 * 模拟考试准备卡。
 *
 * 深海蓝渐变 + 网格与扫描线背景 + 四角框 + 参数展示 + 金色进入按钮。
 * 点击整页任意区域调用 onEnter。
 */
@Composable
fun ExamEntryCard(
    courseName: String,
    questionCount: Int,
    onEnter: () -> Unit
) {
    // mockDurationMinutes returns 100 whatever courseName is, so the duration cell always shows
    // 100.
    val duration = mockDurationMinutes(courseName)

    // scanY is a fraction of the page height. It moves linearly from 0.08 to 0.92 in 3200 ms and
    // then back again because of RepeatMode.Reverse, so one full down-and-up pass takes 6400 ms.
    // The line never enters the top or bottom 8% of the page.
    val scanY by rememberInfiniteTransition().animateFloat(
        initialValue = 0.08f,
        targetValue = 0.92f,
        animationSpec = infiniteRepeatable(
            animation = tween(3200, easing = LinearEasing),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "scan",
    )

    // pointerInput is keyed on onEnter, so the tap detector restarts when a new callback is passed
    // and never calls an old lambda. A tap on any area that a child does not handle itself ends in
    // onEnter.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(listOf(NavyTop, NavyMid, NavyBot))
            )
            .pointerInput(onEnter) { detectTapGestures { onEnter() } }
    ) {
        // 网格背景
        Canvas(Modifier.fillMaxSize()) {
            // The grid spacing is turned into pixels on every draw. For example, at density 2.0
            // the step is 60 px, so a 1080 px wide canvas gets vertical lines at 0, 60, … 1020,
            // which is 18 lines. The 0.04 alpha keeps the grid barely visible.
            val step = 30.dp.toPx()
            val lineColor = Color.White.copy(alpha = 0.04f)
            // Both loops stop before the far edge, so a line is drawn at 0 but not at exactly
            // size.width or size.height. A canvas of zero size draws nothing.
            var x = 0f
            while (x < size.width) {
                drawLine(lineColor, Offset(x, 0f), Offset(x, size.height), strokeWidth = 1f)
                x += step
            }
            var y = 0f
            while (y < size.height) {
                drawLine(lineColor, Offset(0f, y), Offset(size.width, y), strokeWidth = 1f)
                y += step
            }
        }

        // 扫描线
        BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
            // maxHeight in dp is multiplied by the animated fraction. For example, an 800 dp tall
            // page with scanY at 0.5 gives an offset of 400 dp. offset moves only where the 2 dp
            // strip is drawn, not its layout size.
            val scanOffset = maxHeight * scanY
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(2.dp)
                    .offset(x = 0.dp, y = scanOffset)
                    .background(
                        Brush.horizontalGradient(
                            listOf(Color.Transparent, Cyan.copy(alpha = 0.7f), Color.Transparent)
                        )
                    )
            )
        }

        // 主内容
        Column(modifier = Modifier.fillMaxSize()) {
            // 状态栏
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp)
                    .padding(top = 44.dp, bottom = 10.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Both status labels are fixed strings. SpaceBetween pushes them to opposite edges
                // of the row.
                Text(
                    "● 机考系统 · 已连接",
                    color = Cyan.copy(alpha = 0.75f),
                    fontSize = 9.sp,
                    letterSpacing = 1.4.sp
                )
                Text(
                    "MSA EXAM v2.1",
                    color = Cyan.copy(alpha = 0.75f),
                    fontSize = 9.sp,
                    fontFamily = FontFamily.Monospace,
                    letterSpacing = 1.4.sp
                )
            }

            // 主卡片区域
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(
                        Brush.linearGradient(
                            listOf(
                                NavyTop.copy(alpha = 0.92f),
                                NavyMid.copy(alpha = 0.88f),
                            )
                        )
                    )
                    .border(1.dp, Cyan.copy(alpha = 0.4f), RoundedCornerShape(12.dp))
                    .drawBehind {
                        // 四角框
                        val bracketColor = Cyan.copy(alpha = 0.7f)
                        // Each corner gets an L-shaped bracket made of two 14 dp strokes starting
                        // 8 dp in from both edges. right and bottom are taken from the current
                        // size, so the brackets follow the card when its height changes. For
                        // example, on a 320 px wide card with 1 px per dp, right is 312 and the
                        // top-right horizontal stroke runs from x 312 to x 298.
                        val len = 14.dp.toPx()
                        val inset = 8.dp.toPx()
                        val stroke = 2.dp.toPx()
                        val right = size.width - inset
                        val bottom = size.height - inset
                        // The strokes come in pairs, horizontal then vertical, in this order:
                        // top-left, top-right, bottom-left, bottom-right. Each pair starts from
                        // the shared corner point.
                        drawLine(bracketColor, Offset(inset, inset), Offset(inset + len, inset), strokeWidth = stroke)
                        drawLine(bracketColor, Offset(inset, inset), Offset(inset, inset + len), strokeWidth = stroke)
                        drawLine(bracketColor, Offset(right, inset), Offset(right - len, inset), strokeWidth = stroke)
                        drawLine(bracketColor, Offset(right, inset), Offset(right, inset + len), strokeWidth = stroke)
                        drawLine(bracketColor, Offset(inset, bottom), Offset(inset + len, bottom), strokeWidth = stroke)
                        drawLine(bracketColor, Offset(inset, bottom), Offset(inset, bottom - len), strokeWidth = stroke)
                        drawLine(bracketColor, Offset(right, bottom), Offset(right - len, bottom), strokeWidth = stroke)
                        drawLine(bracketColor, Offset(right, bottom), Offset(right, bottom - len), strokeWidth = stroke)
                    }
            ) {
                // The inner padding keeps the text clear of the brackets, which reach 22 dp in
                // from each edge (8 dp inset plus 14 dp length).
                Column(
                    modifier = Modifier
                        .padding(start = 20.dp, top = 26.dp, end = 20.dp, bottom = 22.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(
                        "海船船员适任考试",
                        color = Color.White,
                        fontSize = 19.sp,
                        fontWeight = FontWeight.SemiBold,
                        letterSpacing = 1.9.sp
                    )
                    Text(
                        "中国海事局 · 无限航区 500总吨及以上",
                        modifier = Modifier.padding(top = 5.dp),
                        color = Color.White.copy(alpha = 0.5f),
                        fontSize = 10.sp,
                        letterSpacing = 2.2.sp
                    )

                    // 分隔线
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 16.dp, bottom = 16.dp)
                            .height(1.dp)
                            .background(
                                Brush.horizontalGradient(
                                    listOf(Color.Transparent, Cyan.copy(alpha = 0.5f), Color.Transparent)
                                )
                            )
                    )

                    // 参数区
                    Row(
                        modifier = Modifier
                            .fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceAround,
                        verticalAlignment = Alignment.Top
                    ) {
                        // A questionCount of zero or below shows a dash instead of a number. Any
                        // positive count is shown as is.
                        ParamItem(
                            value = if (questionCount > 0) "$questionCount" else "—",
                            label = "题量"
                        )
                        // duration is the value from mockDurationMinutes above, turned into text.
                        ParamItem(
                            value = "$duration",
                            label = "时长(分钟)"
                        )
                        // The pass mark is the fixed string "70". It does not come from any
                        // parameter.
                        ParamItem(
                            value = "70",
                            label = "合格线"
                        )
                    }
                }
            }

            // 须知区
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 22.dp, top = 20.dp, end = 22.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(
                        androidx.compose.ui.graphics.Color.Black.copy(alpha = 0.18f)
                    )
                    .border(1.dp, Color.White.copy(alpha = 0.10f), RoundedCornerShape(12.dp))
                    .padding(horizontal = 16.dp, vertical = 13.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // The heading puts spaces between its characters in the string itself, on top of
                // the letterSpacing.
                Text(
                    "考 试 须 知",
                    color = Cyan,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Medium,
                    letterSpacing = 1.2.sp
                )
                Spacer(Modifier.height(7.dp))
                // The three notices are fixed text. Each one goes through NoticeLine, so they
                // share the same bullet and styling.
                NoticeLine("考试开始后计时，请在规定时间内独立完成作答")
                NoticeLine("考试时间结束，系统将自动交卷")
                NoticeLine("请遵守考场纪律，诚信应考")
            }

            // weight(1f) gives this spacer all vertical space left in the Column, which pushes the
            // button and footer to the bottom of the screen. If the content above already fills
            // the height, the spacer gets no space.
            Spacer(Modifier.weight(1f))

            // 进入考试按钮
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp)
                    .height(50.dp)
                    .clip(RoundedCornerShape(13.dp))
                    .background(Brush.linearGradient(listOf(GoldBright, GoldDeep)))
                    .clickable { onEnter() },
                contentAlignment = Alignment.Center
            ) {
                // This label sits in a Box whose clickable calls the same onEnter as the page-wide
                // tap handler, with the default click indication of clickable.
                Text(
                    "进 入 考 试",
                    color = NavyTop,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 2.2.sp
                )
            }

            // 底部
            Text(
                "启航题库 · 模拟机考系统",
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 8.dp),
                color = Cyan.copy(alpha = 0.5f),
                fontSize = 9.sp,
                letterSpacing = 2.sp,
                textAlign = TextAlign.Center
            )
            // The hint matches the outer pointerInput: a tap anywhere ends in onEnter, just like
            // pressing the button.
            Text(
                "轻触任意处 · 跳过",
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 6.dp, bottom = 13.dp),
                color = Color.White.copy(alpha = 0.35f),
                fontSize = 9.5.sp,
                letterSpacing = 1.5.sp,
                textAlign = TextAlign.Center
            )
        }
    }
}

/**
 * Shows a value above its label, centred in a column. The value uses a gold monospace font so the
 * digits have equal width in all three cells.
 */
@Composable
private fun ParamItem(value: String, label: String) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(
            value,
            color = GoldBright,
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.Monospace
        )
        Text(
            label,
            modifier = Modifier.padding(top = 4.dp),
            color = Color.White.copy(alpha = 0.5f),
            fontSize = 10.sp,
            letterSpacing = 1.2.sp
        )
    }
}

/**
 * Shows one notice as a cyan dot followed by the text. Top alignment keeps the dot next to the
 * first line when the text wraps, and the 19 sp lineHeight spaces out wrapped lines.
 */
@Composable
private fun NoticeLine(text: String) {
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        Text("·", color = Cyan, fontSize = 10.5.sp)
        // An 8 dp gap separates the dot from the text. The text then takes the width that is left
        // in the row and wraps inside it.
        Spacer(Modifier.width(8.dp))
        Text(
            text,
            color = Color.White.copy(alpha = 0.6f),
            fontSize = 10.5.sp,
            lineHeight = 19.sp
        )
    }
}
