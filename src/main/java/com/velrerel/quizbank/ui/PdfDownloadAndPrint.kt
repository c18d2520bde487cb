/*
 * Downloads a result's PDF and hands it to the printer. It clears the shared downloading flag once
 * the download returns and shows a toast on failure.
 */
package com.velrerel.quizbank.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import com.velrerel.quizbank.api.PrintService
import com.velrerel.quizbank.data.PdfPrinter
import com.velrerel.quizbank.data.ToastUtil

import java.io.File

internal class PdfDownloadAndPrint(
    private val context: Context,
    private val result: PrintService.Result,
    private val downloading: MutableState<Boolean>,
) {
    suspend fun run() {
        val file: File? = PdfPrinter.download(context, result.pdfUrl)
        // The flag is cleared before branching, so it resets on success and failure alike.
        downloading.value = false
        when {
            file == null -> ToastUtil.show(context, "下载失败，请稍后重试", true)
            !PdfPrinter.print(context, file) ->
                ToastUtil.show(context, "没有可用的打印服务", true)
        }
    }
}
