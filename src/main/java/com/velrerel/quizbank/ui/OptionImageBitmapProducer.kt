/*
 * Loads an option image into a produceState scope by running the file decode on the IO dispatcher
 * and then publishing the bitmap, or null, as the state value.
 */
package com.velrerel.quizbank.ui

import android.content.Context
import androidx.compose.runtime.ProduceStateScope
import androidx.compose.ui.graphics.ImageBitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private class OptionImageBitmapProducer(private val ctx: Context, private val src: String) {
    suspend fun produce(scope: ProduceStateScope<ImageBitmap?>) {
        scope.value = withContext(Dispatchers.IO) { OptionImageBitmapDecoder(ctx, src).decode() }
    }
}
