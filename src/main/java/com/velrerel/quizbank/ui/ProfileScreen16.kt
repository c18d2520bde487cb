package com.velrerel.quizbank.ui

import android.content.Context
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.velrerel.quizbank.api.Profile
import kotlinx.coroutines.CoroutineScope

@Composable
private fun LeaveEditConfirmSaveButton(
    ctx: Context,
    scope: CoroutineScope,
    onBack: () -> Unit,
    showLeaveConfirm: MutableState<Boolean>,
    draftNick: MutableState<String>,
    draftSign: MutableState<String>,
    saving: MutableState<Boolean>,
    profile: MutableState<Profile>,
    savedNick: MutableState<String>,
    savedSign: MutableState<String>,
    editing: MutableState<String?>,
) {
    // The confirm dialog closes before saving starts. Navigation is not done here: onBack goes to
    // saveAll, which decides when to leave, so a failed save need not leave the screen.
    TextButton(
        onClick = {
            showLeaveConfirm.value = false
            saveAll(
                ctx,
                scope,
                draftNick,
                draftSign,
                saving,
                profile,
                savedNick,
                savedSign,
                editing,
                onBack,
            )
        },
    ) { Text("保存并返回") }
}
