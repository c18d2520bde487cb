/*
 * Shows two profile rows, nickname and signature, stacked in a column with a divider between them.
 * The three state holders come from the caller, and this code only reads and writes them.
 * `editing` holds the key of the open row ("nickname", "signature" or null), so at most one row is
 * open at a time. Typing writes straight into the draft states, and only each row's done action
 * decides whether the editor closes.
 */
package com.velrerel.quizbank.ui

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.velrerel.quizbank.data.ToastUtil

/**
 * Takes the caller's state holders, so the caller still holds the drafts after the rows close.
 */
internal class NicknameSignatureRows(
    private val context: Context,
    private val draftNick: MutableState<String>,
    private val editing: MutableState<String?>,
    private val draftSign: MutableState<String>
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        Column {
            val currentNickname = draftNick.value
            val isEditingNick = editing.value == "nickname"
            // The hint counts the trimmed length, so a draft of " ab " shows 2 against the limit
            // of 12.
            val nickHint = "${draftNick.value.trim().length}/12，2~12 个字符"
            val onEditNick: () -> Unit = remember { { editing.value = "nickname" } }
            val onNickChange: (String) -> Unit = remember { { it: String -> draftNick.value = it } }
            // Keyed on context, so the toast always uses the current context.
            val onNickDone: () -> Unit = remember(context) {
                {
                    // The editor only closes when the trimmed nickname has 2..12 characters.
                    val nickLength = draftNick.value.trim().length
                    // The check `nickLength < 13` is the same as at most 12. A one-character
                    // nickname shows the toast and the row stays open.
                    if (2 <= nickLength && nickLength < 13) {
                        editing.value = null
                    } else {
                        ToastUtil.show(context, "昵称需为 2~12 个字符")
                    }
                }
            }
            InlineEditRow(
                "昵称",
                currentNickname,
                "未设置",
                isEditingNick,
                nickHint,
                12,
                true,
                onEditNick,
                onNickChange,
                onNickDone
            )
            HorizontalDivider()
            val currentSign = draftSign.value
            val isEditingSign = editing.value == "signature"
            val signHint = "${draftSign.value.trim().length}/50，可留空"
            val onEditSign: () -> Unit = remember { { editing.value = "signature" } }
            val onSignChange: (String) -> Unit = remember { { it: String -> draftSign.value = it } }
            // Unlike the nickname row, the signature closes on every done action, with no length
            // check, so an empty signature is accepted.
            val onSignDone: () -> Unit = remember { { editing.value = null } }
            InlineEditRow(
                "个性签名",
                currentSign,
                "未设置",
                isEditingSign,
                signHint,
                50,
                false,
                onEditSign,
                onSignChange,
                onSignDone
            )
        }
    }
}
