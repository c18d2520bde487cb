/*
 * Draws the previous-question button, which clears the hint state before moving back.
 */
package com.velrerel.quizbank.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.velrerel.quizbank.data.Progress

private class PrevButtonContent(private val onPrev: (() -> Unit)?, private val prevHintChecked: MutableState<Boolean>, private val showPrevHint: MutableState<Boolean>) {
    @Composable
    operator fun invoke() {
        TextButton(
                onClick = {
                    // 勾选过提示选项时，点击后关闭上一题提示
                    if (prevHintChecked.value) Progress.setPrevHintOff(true)
                    showPrevHint.value = false; prevHintChecked.value = false
                    onPrev?.invoke()
                },
                content = { Text("上一题") },
            )
    }
}
