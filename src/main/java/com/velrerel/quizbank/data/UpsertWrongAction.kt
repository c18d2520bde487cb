/*
 * Upserts one WrongBook entry through Progress.dao, and does nothing when dao is null.
 */
package com.velrerel.quizbank.data

import com.velrerel.quizbank.data.db.WrongBook

private class UpsertWrongAction(private val st: WrongBook) {
    suspend fun run() = Progress.dao?.upsertWrong(st) ?: Unit
}
