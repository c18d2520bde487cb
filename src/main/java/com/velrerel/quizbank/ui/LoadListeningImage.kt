package com.velrerel.quizbank.ui

import android.content.Context
import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.io.File

/** listening 专用：english/listening/<name>.png，名称为空时返回 null。 */
private fun loadListeningImage(name: String?, context: Context): ImageBitmap? {
    // Null or blank names return early, which also lets name be used as non-null below.
    if (name.isNullOrBlank()) return null
    val base = context.getExternalFilesDir(null) ?: return null
    val dir = File(base, "english/listening")
    val withPng = if (name.endsWith(".png", true)) name else "$name.png"
    // Missing or undecodable files yield null.
    return try {
        BitmapFactory.decodeFile(File(dir, withPng).absolutePath)?.asImageBitmap()
    } catch (_: Throwable) { null }
}
