package com.velrerel.quizbank.data

import android.content.Context
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.print.PrintManager
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/** 打印讲义：把生成好的 PDF 下到 cache/print/，再交给系统打印服务（PrintManager）。 */
object PdfPrinter {
    private val http: OkHttpClient by lazy { OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS).readTimeout(60, TimeUnit.SECONDS).build() }

    /** 下载 [url] 存为 cache/print/[name]（同名覆盖）；失败返回 null。 */
    suspend fun download(ctx: Context, url: String, name: String = "print.pdf"): File? = withContext(Dispatchers.IO) {
        runCatching {
            val f = File(File(ctx.cacheDir, "print").apply { mkdirs() }, name)
            http.newCall(Request.Builder().url(url).get().build()).execute().use { r ->
                if (!r.isSuccessful) error("HTTP ${r.code}")
                f.outputStream().use { os -> r.body!!.byteStream().use { it.copyTo(os) } }
            }
            f
        }.getOrNull()
    }

    /** 用系统打印服务打印 [file]（需 Activity 的 context）；没有打印服务或唤起失败返回 false。 */
    fun print(ctx: Context, file: File): Boolean {
        val pm = ctx.getSystemService(Context.PRINT_SERVICE) as? PrintManager ?: return false
        return runCatching { pm.print(file.nameWithoutExtension, FileAdapter(file), null) }.isSuccess
    }

    /** 把已下好的 PDF 原样写给打印框架。 */
    private class FileAdapter(private val file: File) : PrintDocumentAdapter() {
        override fun onLayout(oldAttributes: PrintAttributes?, newAttributes: PrintAttributes?,
                              cancellationSignal: CancellationSignal?, callback: LayoutResultCallback?, extras: Bundle?) {
            if (cancellationSignal?.isCanceled == true) { callback?.onLayoutCancelled(); return }
            callback?.onLayoutFinished(PrintDocumentInfo.Builder(file.name)
                .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).build(), true)
        }

        override fun onWrite(pages: Array<out PageRange>?, destination: ParcelFileDescriptor?,
                             cancellationSignal: CancellationSignal?, callback: WriteResultCallback?) {
            try {
                file.inputStream().use { input -> FileOutputStream(destination!!.fileDescriptor).use { input.copyTo(it) } }
                callback?.onWriteFinished(arrayOf(PageRange.ALL_PAGES))
            } catch (e: Exception) {
                callback?.onWriteFailed(e.message)
            }
        }
    }
}
