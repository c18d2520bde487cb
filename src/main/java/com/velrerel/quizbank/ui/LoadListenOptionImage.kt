package com.velrerel.quizbank.ui

import android.content.Context
import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.io.File

/** 选项图片固定走 listening 目录，PNG 缺失或解码失败返回 null。 */
private fun loadListenOptionImage(context: Context, name: String): ImageBitmap? {
    // Missing external storage yields null.
    val base = context.getExternalFilesDir(null) ?: return null
    val dir = File(base, "english/listening")
    // Case-insensitive check: "cat" becomes "cat.png", while "cat.PNG" is kept and never doubled.
    val withPng = if (name.endsWith(".png", true)) name else "$name.png"
    return try {
        BitmapFactory.decodeFile(File(dir, withPng).absolutePath)?.asImageBitmap()
    } catch (_: Throwable) { null }
}
