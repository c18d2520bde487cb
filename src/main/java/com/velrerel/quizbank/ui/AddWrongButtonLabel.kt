/*
 * Labels the add-to-wrong-book button: a fixed prompt while addedCount is null, then the number of
 * questions added once it is set.
 */
package com.velrerel.quizbank.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class AddWrongButtonLabel(private val addedCount: MutableState<Int?>) {
    @Composable
    operator fun invoke(scope: RowScope) {
        Text(if (addedCount.value == null) "一键加入错题本" else "已加入 ${addedCount.value} 道")
    }
}
