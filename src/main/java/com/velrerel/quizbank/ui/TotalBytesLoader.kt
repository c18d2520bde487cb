/*
 * Suspends to fetch the total byte count that ResourceStore reports for ctx.
 */
package com.velrerel.quizbank.ui

import android.content.Context
import com.velrerel.quizbank.api.ResourceStore

class TotalBytesLoader(private val ctx: Context) {
    suspend fun load(): Long = ResourceStore.totalBytes(ctx)
}
