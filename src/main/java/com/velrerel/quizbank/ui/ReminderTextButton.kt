package com.velrerel.quizbank.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.velrerel.quizbank.data.Progress

/** Confirm button of the word-lookup reminder; stores the "don't remind" choice if checked. */
class ReminderTextButton(
    private val dontRemind: MutableState<Boolean>,
    private val showReminder: MutableState<Boolean>,
) {

    @Composable
    operator fun invoke() {
        TextButton(
            content = { Text("知道了") },
            onClick = {
                if (dontRemind.value) {
                    // This flag is only ever set to true here. Leaving the box unchecked never
                    // clears an earlier stored choice.
                    Progress.setDontRemindWordLookup(true)
                }
                showReminder.value = false
            },
        )
    }
}
