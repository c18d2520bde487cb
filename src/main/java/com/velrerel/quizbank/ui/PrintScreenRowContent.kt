/*
 * Draws a row of two equal-width buttons that read and write shared mutable states. One button
 * sets the full-screen flag, and the other starts a download in the supplied coroutine scope. Both
 * stay disabled until the result state holds a value. The download button is also disabled while
 * the downloading flag is set, so a click that sets the flag blocks further downloads until
 * something clears it.
 */
package com.velrerel.quizbank.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velrerel.quizbank.api.PrintService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds only state handles and a scope, so each call to invoke reads their current values.
 */
internal class PrintScreenRowContent(
    private val scope: CoroutineScope,
    private val ctx: Context,
    private val result: MutableState<PrintService.Result?>,
    private val fullScreen: MutableState<Boolean>,
    private val downloading: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        Row(
            modifier = Modifier.fillMaxWidth().padding(12.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Button(
                onClick = remember {
                    {
                        // Checked again at click time because the enabled flag only reflects the
                        // value from the last recomposition.
                        if (result.value != null) {
                            fullScreen.value = true
                        }
                    }
                },
                modifier = Modifier.weight(1f).height(50.dp),
                enabled = result.value != null,
                shape = RoundedCornerShape(12.dp),
                content = { Text("全屏预览", fontSize = 16.sp) },
            )
            Button(
                onClick = remember(scope, ctx) {
                    {
                        onDownloadClick(scope, result, downloading, ctx)
                    }
                },
                modifier = Modifier.weight(1f).height(50.dp),
                enabled = result.value != null && !downloading.value,
                shape = RoundedCornerShape(12.dp),
                content = { DownloadButtonLabel(downloading)(this) },
            )
        }
    }

    // Starts a download unless there is no result yet or one is already running.
    private fun onDownloadClick(
        scope: CoroutineScope,
        resultState: MutableState<PrintService.Result?>,
        downloadingState: MutableState<Boolean>,
        context: Context,
    ) {
        // The result is read once here, so the launched block keeps this value even if the state
        // changes afterwards.
        val printResult = resultState.value ?: return
        if (downloadingState.value) return
        // Set before launching, so a second tap that arrives before the coroutine runs hits the
        // check above and returns.
        downloadingState.value = true
        scope.launch { PdfDownloadAndPrint(context, printResult, downloadingState).run() }
    }
}
