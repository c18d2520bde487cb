/*
 * Draws a mock exam for a book on the IO dispatcher and keeps only its question count in a Compose
 * state.
 */
package com.velrerel.quizbank

import android.content.Context
import androidx.compose.runtime.MutableState
import com.velrerel.quizbank.data.Repo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun loadMockCount(ctx: Context, bid: String, count: MutableState<Int>) {
    count.value = withContext(Dispatchers.IO) { Repo.drawMock(ctx, bid).size }
}
