/*
 * Starts a cloud sync immediately and passes its Result through unhandled.
 */
package com.velrerel.quizbank.ui

import com.velrerel.quizbank.api.CloudSyncService

private suspend fun syncNowResult(): Result<Unit> {
	return CloudSyncService.syncNow()
}
