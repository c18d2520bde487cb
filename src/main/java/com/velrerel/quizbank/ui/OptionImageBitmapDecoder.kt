/*
 * Turns an option image source into a Compose bitmap by resolving it to a file with Rich.imgFile
 * and then decoding that file.
 */
package com.velrerel.quizbank.ui

import android.content.Context
import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import com.velrerel.quizbank.data.Rich

internal class OptionImageBitmapDecoder(private val ctx: Context, private val src: String) {
    fun decode(): ImageBitmap? {
        val file = Rich.imgFile(ctx, src) ?: return null
        // A missing file, a file BitmapFactory cannot read and any thrown error all give null, so
        // callers need only a null check.
        return try { BitmapFactory.decodeFile(file.absolutePath)?.asImageBitmap() } catch (e: Throwable) { null }
    }
}
