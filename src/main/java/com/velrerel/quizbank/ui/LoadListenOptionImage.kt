/*
 * Maps an option's text to a PNG in the listening folder under external files, and shows it when a
 * bitmap decodes or the text itself when none does. Loading runs on the IO dispatcher through
 * produceState, so the text shows first and is swapped for the image once a bitmap arrives.
 */
package com.velrerel.quizbank.ui

import android.content.Context
import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

/** 选项图片固定走 listening 目录，PNG 缺失或解码失败返回 null。 */
internal fun loadListenOptionImage(context: Context, name: String): ImageBitmap? {
    // Returns null when external storage is unavailable.
    val base = context.getExternalFilesDir(null) ?: return null
    val dir = File(base, "english/listening")
    // Adds .png unless it is already there, ignoring case: "cat" becomes "cat.png", and "Cat.PNG"
    // is kept as is.
    val withPng = if (name.endsWith(".png", true)) name else "$name.png"
    return try {
        // decodeFile gives null for a missing or unreadable file, and any throwable is also turned
        // into null.
        BitmapFactory.decodeFile(File(dir, withPng).absolutePath)?.asImageBitmap()
    } catch (_: Throwable) { null }
}

/** 选项正文：listening 目录下有同名图片时显示图片，否则显示文字。 */
@Composable
internal fun ListenOptionContent(text: String, modifier: Modifier = Modifier) {
    val ctx = LocalContext.current
    val img by produceState<ImageBitmap?>(null, text) { value = withContext(Dispatchers.IO) { loadListenOptionImage(ctx, text) } }
    // Copied to a local so the null check can smart-cast the delegated value.
    val bmp = img
    if (bmp != null) Image(bmp, text, modifier.heightIn(max = 140.dp), contentScale = ContentScale.Fit)
    else Text(text, modifier, style = MaterialTheme.typography.bodyLarge)
}
