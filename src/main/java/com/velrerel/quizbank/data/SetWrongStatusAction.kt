/*
 * Sets the wrong-book status for a bank and question id to next, and does nothing when
 * Progress.dao is null.
 */
package com.velrerel.quizbank.data

private class SetWrongStatusAction(
    private val bankId: String, private val qid: String, private val next: Int
) {
    suspend fun run() = Progress.dao?.setWrongStatus(bankId, qid, next) ?: Unit
}
