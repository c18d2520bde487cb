/*
 * Confirm button of the rename prompt: it stores a trimmed new name for the chosen book and closes
 * the prompt.
 */
package com.velrerel.quizbank.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.velrerel.quizbank.data.WordPrefs

@Composable internal fun WordSelfBankScreenRenameButton(nameText: androidx.compose.runtime.MutableState<String>, renameIdx: Int?, names: androidx.compose.runtime.MutableState<List<String>>, renameTarget: androidx.compose.runtime.MutableState<Int?>) {
    // A blank name changes nothing but still closes the prompt; otherwise the name is saved
    // through WordPrefs and names gets a fresh copied list, so the state sees a new value and the
    // tabs recompose.
    TextButton(onClick = remember(nameText, renameIdx) { { val n = nameText.value.trim(); if (n.isNotEmpty()) { WordPrefs.setSelfName(renameIdx!!, n); val cp = names.value.toMutableList(); cp[renameIdx] = n; names.value = cp }; renameTarget.value = null } }, content = { Text("确定") })
}
