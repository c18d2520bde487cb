/*
 * Restores the given backup file through Backup and returns its message.
 */
package com.velrerel.quizbank.ui

import android.content.Context

import com.velrerel.quizbank.data.Backup

import java.io.File

private suspend fun restoreMessage(ctx: Context, f: File): String {
	return Backup.restore(ctx, f)
}
