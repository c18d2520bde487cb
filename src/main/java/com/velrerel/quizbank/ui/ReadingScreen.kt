/*
 * Renders a reading-settings screen whose four controls (font size, line spacing, theme, high
 * contrast) each keep a local Compose state seeded from Progress or Settings. Every control writes
 * its local state first and then stores the value through a Progress setter. Each section is
 * wrapped in SettingCard, and the size and spacing sections show sample text through Preview,
 * sized from the current level. readingScreen adapts the screen to navigation by making the back
 * action pop the back stack.
 */
package com.velrerel.quizbank.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController

import com.velrerel.quizbank.data.Progress
import com.velrerel.quizbank.data.Settings

@Composable
fun ReadingScreen(onBack: () -> Unit) {
    // These states are seeded only on first composition because remember has no keys, so later
    // outside changes to Progress or Settings show up only after the screen leaves composition and
    // returns.
    var fontLevel by remember { mutableStateOf(Progress.fontScaleLevel()) }
    var lineLevel by remember { mutableStateOf(Progress.lineScaleLevel()) }
    var themeMode by remember { mutableStateOf(Settings.themeMode) }
    var highContrast by remember { mutableStateOf(Settings.highContrast) }
    Scaffold(
        topBar = { QuizTopBar("阅读设置", "字号 / 行距 / 深色 / 高对比", onBack) },
        containerColor = MaterialTheme.colorScheme.background
    ) { pad ->
        Column(
            Modifier.fillMaxSize().padding(pad).verticalScroll(rememberScrollState()).padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            SettingCard("字号", "调整题目与选项文字大小") {
                val fontLabels = listOf("特小", "小", "标准", "大", "特大")
                // The range 0..4 with 3 steps gives five stops (0, 1, 2, 3, 4), one per label, so
                // toInt() receives whole values; the level is stored on every change, including
                // each stop passed during a drag.
                Slider(
                    value = fontLevel.toFloat(),
                    onValueChange = { fontLevel = it.toInt(); Progress.setFontScaleLevel(fontLevel) },
                    valueRange = 0f..4f,
                    steps = 3
                )
                // coerceIn keeps the label index inside the five entries even if a stored level is
                // out of range.
                Text(
                    fontLabels[fontLevel.coerceIn(0, 4)],
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall
                )
                // Each level adds 10 percent to a 14sp base: level 0 gives 14sp, level 2 gives
                // 16.8sp and level 4 gives 19.6sp.
                val bodyFontSize = 14f * (1f + fontLevel * 0.1f)
                Preview("这是一段测试文字，用于预览当前字号。Elasticsearch 是分布式搜索引擎。", fontSize = bodyFontSize.sp)
            }
            SettingCard("行距", "调整正文行间距") {
                val lineLabels = listOf("紧凑", "标准", "宽松")
                // The range 0..2 with 1 step gives three stops, matching the three labels.
                Slider(
                    value = lineLevel.toFloat(),
                    onValueChange = { lineLevel = it.toInt(); Progress.setLineScaleLevel(lineLevel) },
                    valueRange = 0f..2f,
                    steps = 1
                )
                Text(
                    lineLabels[lineLevel.coerceIn(0, 2)],
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall
                )
                // The line height is 14sp times a factor that starts at 1.4 and grows by 0.4 per
                // level: level 0 gives 19.6sp, level 1 gives 25.2sp and level 2 gives 30.8sp,
                // while the font stays at 14sp.
                val lh = 14f * (1.4f + lineLevel * 0.4f)
                Preview(
                    "这是一段测试文字，用于预览当前行距。更紧凑的排版能让更多内容显示在同一屏。",
                    fontSize = 14.sp,
                    lineHeight = lh.sp
                )
            }
            SettingCard("主题", "黑夜 / 白天 / 护眼 / 绿色护眼 四主题切换") {
                // 四主题（与 QuizBankTheme 的 variant 一致）：0 深色 / 1 浅色 / 2 护眼 / 3 绿色护眼
                val themeLabels = listOf("深色", "浅色", "护眼", "绿色护眼")
                // selectableGroup marks the row as one group of choices for accessibility, so the
                // four radio buttons are announced together.
                Row(modifier = Modifier.fillMaxWidth().selectableGroup(), verticalAlignment = Alignment.CenterVertically) {
                    // The loop bound must match the four entries in themeLabels, or the label
                    // lookup goes out of range.
                    for (i in 0..3) {
                        // The local state is set first so the selection updates, then the setting
                        // is stored; the app theme reads Settings and recomposes.
                        RadioButton(
                            selected = themeMode == i,
                            onClick = {
                                themeMode = i
                                Progress.setThemeMode(i)
                            }
                        )
                        // The label is tinted with the primary color only for the selected index,
                        // which echoes the radio selection.
                        Text(
                            themeLabels[i],
                            modifier = Modifier.padding(end = 8.dp),
                            style = MaterialTheme.typography.bodySmall,
                            color = if (themeMode == i) MaterialTheme.colorScheme.primary
                                else MaterialTheme.colorScheme.onSurface
                        )
                    }
                }
            }
            SettingCard("高对比", "增强文字与背景的对比度，适合弱光或视力不佳场景") {
                // 高对比度开关
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    // weight(1f) lets the text take the remaining width and pushes the switch to
                    // the end of the row.
                    Text(
                        "开启高对比模式",
                        modifier = Modifier.weight(1f).padding(end = 8.dp),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurface
                    )
                    // Same order as the theme buttons: local state, then stored setting.
                    Switch(
                        checked = highContrast,
                        onCheckedChange = {
                            highContrast = it
                            Progress.setHighContrast(it)
                        }
                    )
                }
            }
            // Adds empty space after the last card so it is not flush with the bottom when
            // scrolled to the end.
            Spacer(Modifier.height(20.dp))
        }
    }
}

/**
 * Gives each section a full-width rounded card with a bold title, a muted subtitle and a 10.dp
 * gap, followed by the caller's content slot.
 */
@Composable
private fun SettingCard(title: String, sub: String, content: @Composable () -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
    ) {
        Column(Modifier.padding(16.dp)) {
            Text(title, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
            Text(sub, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
            Spacer(Modifier.height(10.dp))
            content()
        }
    }
}

/**
 * Shows sample text on a surfaceVariant background. A null lineHeight is mapped to
 * TextUnit.Unspecified because the style field takes a TextUnit and cannot hold null.
 */
@Composable
private fun Preview(s: String, fontSize: TextUnit, lineHeight: TextUnit? = null) {
    Spacer(Modifier.height(10.dp))
    Column(
        Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(10.dp))
            .padding(12.dp)
    ) {
        val previewStyle = MaterialTheme.typography.bodyMedium.copy(
            fontSize = fontSize,
            lineHeight = lineHeight ?: TextUnit.Unspecified
        )
        Text(s, style = previewStyle, color = MaterialTheme.colorScheme.onSurface)
    }
}

/**
 * Binds the screen's back action to popping the navigation back stack.
 */
@Composable
internal fun readingScreen(nav: NavHostController) {
    ReadingScreen { nav.popBackStack() }
}
