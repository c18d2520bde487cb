/*
 * Supplies the top bar actions for the quiz screen. In mock mode before review, it shows a submit
 * button that passes the shared state to requestSubmit. It also shows a button that opens the
 * question card and a theme switch. The class holds no logic of its own beyond these checks. Every
 * MutableState it holds is the screen's own, so writes made through requestSubmit reach the rest
 * of the screen directly.
 */
package com.velrerel.quizbank.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.velrerel.quizbank.data.Progress
import com.velrerel.quizbank.data.Settings

internal class QuizScreenActions(
    private val mock: Boolean,
    private val units: List<QuizUnit>,
    private val bankId: String,
    private val itemId: String,
    private val courseName: String,
    private val src: String,
    private val srcId: String,
    private val reviewing: MutableState<Boolean>,
    private val confirmStep: MutableState<Int>,
    private val mockResult: MutableState<Map<String, Boolean>>,
    private val startTs: MutableState<Long>,
    private val showResult: MutableState<Boolean>,
    private val mockChosen: MutableState<Map<String, String>>,
    private val title: MutableState<String>,
    private val showCard: MutableState<Boolean>,
) {
    @Composable operator fun invoke() {
        // Once reviewing turns true, the submit button drops out of this bar, and only the card
        // and theme buttons remain.
        if (mock && !reviewing.value) {
            TextButton(onClick = {
                requestSubmit(
                    confirmStep, units, mockResult,
                    bankId, courseName, src, srcId,
                    startTs, showResult, reviewing,
                    mockChosen, itemId, title,
                )
            }) { Text("交卷") }
        }
        // This only sets showCard to true, and whichever code reads that state displays the card.
        IconButton(onClick = { showCard.value = true }) { Icon(Icons.Default.GridView, "题卡") }
        ThemeSwitchButton()
    }
}

/** 换主题：深色 → 浅色 → 护眼 → 绿色护眼 轮换。 */
@Composable
internal fun ThemeSwitchButton() {
    // Adding 1 modulo 4 wraps mode 3 back to 0, so four taps return to the starting theme. The
    // current mode is read from Settings and the new one is written through Progress.
    IconButton(onClick = { Progress.setThemeMode((Settings.themeMode + 1) % 4) }) { QhIcon(QhIcons.Moon) }
}
