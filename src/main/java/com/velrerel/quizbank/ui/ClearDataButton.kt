/*
 * Provides the confirmation button that permanently wipes local progress and triggers a reload.
 */
package com.velrerel.quizbank.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.velrerel.quizbank.data.Progress

@Composable
private fun ClearDataButton(confirmClear: MutableState<Boolean>, refresh: MutableState<Int>) {
	// Clears progress first, then closes the confirmation, then bumps refresh so that readers
	// recompose with the emptied data.
	TextButton(
		onClick = {
			Progress.clear()
			confirmClear.value = false
			refresh.value = refresh.value + 1
		},
		content = { Text("永久删除") }
	)
}
