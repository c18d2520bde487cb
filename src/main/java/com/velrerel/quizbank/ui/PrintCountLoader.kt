/*
 * Counts the questions a print mode would cover for one bank: wrong or starred ids for those
 * scopes, otherwise the whole question list.
 */
package com.velrerel.quizbank.ui

import android.content.Context

import com.velrerel.quizbank.api.PrintService
import com.velrerel.quizbank.data.Progress
import com.velrerel.quizbank.data.Repo

internal class PrintCountLoader(
    private val mode: PrintMode,
    private val bankId: String,
    private val context: Context,
) {
    /**
     * Any exception yields 0 instead of propagating.
     */
    suspend fun run(): Int = runCatching {
        when (mode.scope) {
            PrintService.Scope.WRONG    -> Progress.wrongIds(bankId).size
            PrintService.Scope.FAVORITE -> Progress.starIds(bankId).size
            else                        -> Repo.questions(context, bankId).size
        }
    }.getOrDefault(0)
}
