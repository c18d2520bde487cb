/*
 * Lists backup files by passing the context straight to Backup.list.
 */
package com.velrerel.quizbank.ui

import android.content.Context

import com.velrerel.quizbank.data.Backup

import java.io.File

private suspend fun listBackups(ctx: Context): List<File> {
	return Backup.list(ctx)
}
