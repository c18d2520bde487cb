/*
 * Deletes every favourite row through Progress.dao, and does nothing when dao is null.
 */
package com.velrerel.quizbank.data

private class ClearFavAction {
    suspend fun run() { Progress.dao?.clearFav() }
}
