/*
 * Runs RemoteAccountRepo.exportData on the IO dispatcher and returns its nullable path string
 * unchanged.
 */
package com.velrerel.quizbank.ui

import com.velrerel.quizbank.api.RemoteAccountRepo

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun exportDataPath(): String? = withContext(Dispatchers.IO) {
    RemoteAccountRepo.exportData()
}
