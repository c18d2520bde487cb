/*
 * Draws the login button's content from a flag the caller owns. While the flag is true it shows a
 * small spinner, a gap and the in-progress text; otherwise it shows the bold login label.
 */
package com.velrerel.quizbank.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// 登录按钮内容：登录中显示进度圈
@Composable
internal fun RowScope.LoginSubmitLabel(logging: MutableState<Boolean>) {
    if (logging.value) {
        // The spinner is 18dp with a 2dp stroke and uses onPrimary, the color for content drawn on
        // the primary color.
        CircularProgressIndicator(
            modifier = Modifier.size(18.dp),
            color = MaterialTheme.colorScheme.onPrimary,
            strokeWidth = 2.dp,
        )
        // The RowScope receiver places the spinner and text side by side, with this 8dp spacer
        // between them.
        Spacer(Modifier.width(8.dp))
        Text("登录中…")
    } else {
        Text(
            "登录",
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleMedium,
        )
    }
}
