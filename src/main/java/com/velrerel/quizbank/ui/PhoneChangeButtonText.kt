/*
 * Chooses the confirm-change button label from busy, showing a submitting label until
 * phoneBindSuspend clears it.
 */
package com.velrerel.quizbank.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
private fun RowScope.PhoneChangeButtonText(busy: MutableState<Boolean>) {
    Text(if (busy.value) "提交中…" else "确认更换")
}
