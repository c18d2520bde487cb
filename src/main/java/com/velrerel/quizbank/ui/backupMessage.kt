/*
 * Exports a backup through Backup and returns its result text unchanged.
 */
package com.velrerel.quizbank.ui

import android.content.Context

import com.velrerel.quizbank.data.Backup

private suspend fun backupMessage(ctx: Context): String {
	return Backup.export(ctx)
}
