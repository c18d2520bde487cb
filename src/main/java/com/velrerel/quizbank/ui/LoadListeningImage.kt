/*
 * Loads the question image from the listening folder under external files and draws it at full
 * width, capped at 240dp tall. Null or blank names skip file access, and a missing or undecodable
 * file draws nothing, so no space is reserved.
 */
package com.velrerel.quizbank.ui

import android.content.Context
import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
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

/** listening 专用：english/listening/<name>.png，名称为空时返回 null。 */
internal fun loadListeningImage(name: String?, context: Context): ImageBitmap? {
    // This check also smart-casts name to non-null for the lines below.
    if (name.isNullOrBlank()) return null
    val base = context.getExternalFilesDir(null) ?: return null
    val dir = File(base, "english/listening")
    // Same suffix rule as the option loader: "l01" resolves to "l01.png".
    val withPng = if (name.endsWith(".png", true)) name else "$name.png"
    return try {
        BitmapFactory.decodeFile(File(dir, withPng).absolutePath)?.asImageBitmap()
    } catch (_: Throwable) { null }
}

/** 题图（l01）：english/listening/<name>.png，缺失时不占位。 */
@Composable
internal fun ListeningImage(name: String?) {
    val ctx = LocalContext.current
    // Keyed on name, so a new name restarts the load, while the previous image stays until the new
    // result is assigned.
    val img by produceState<ImageBitmap?>(null, name) { value = withContext(Dispatchers.IO) { loadListeningImage(name, ctx) } }
    img?.let { Image(it, null, Modifier.fillMaxWidth().heightIn(max = 240.dp).padding(bottom = 10.dp), contentScale = ContentScale.Fit) }
}
