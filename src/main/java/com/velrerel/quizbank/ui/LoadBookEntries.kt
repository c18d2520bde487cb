/*
 * Suspending helper that passes the context and asset name straight to WordRepo.loadBook and
 * returns its entries.
 */
package com.velrerel.quizbank.ui

import android.content.Context

import com.velrerel.quizbank.data.WordEntry
import com.velrerel.quizbank.data.WordRepo

suspend fun loadBookEntries(ctx: Context, asset:String): List<WordEntry> = WordRepo.loadBook(ctx, asset)
