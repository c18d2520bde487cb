/*
 * Clears answer logs, question states, wrong-book rows and progress rows through Progress.dao.
 */
package com.velrerel.quizbank.data

private class ClearProgressAction {
    suspend fun run() {
        Progress.dao?.clearLogs(); Progress.dao?.clearStates(); Progress.dao?.clearWrong(); Progress.dao?.clearProgress()
    }
}
