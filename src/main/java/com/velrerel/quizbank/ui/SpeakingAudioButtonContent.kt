/*
 * Draws a 42dp circular play/pause button face whose colors follow whether audio can play. The
 * caller owns the playing state, and this code only reads it: it shows a pause icon while playing
 * and a play arrow otherwise. No click handling is attached here.
 */
package com.velrerel.quizbank.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * canPlay chooses between a lightly tinted primary background and a neutral surfaceVariant one.
 */
@Composable
internal fun SpeakingAudioButtonContent(canPlay: Boolean, playing: MutableState<Boolean>) {
    Box(
        modifier = Modifier
            .size(42.dp)
            .clip(CircleShape)
            .background(
                if (canPlay) MaterialTheme.colorScheme.primary.copy(alpha = 0.12f)
                else MaterialTheme.colorScheme.surfaceVariant
            ),
        contentAlignment = Alignment.Center
    ) {
        // Reading playing.value here makes the button recompose when the caller changes the state.
        if (playing.value) {
            // When canPlay is false, both icons use the same tint at 40% alpha, so only the icon
            // shape differs.
            val tint = if (canPlay) MaterialTheme.colorScheme.primary
            else MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.4f)
            PauseIcon(tint)
        } else {
            // A playable but idle button uses onSurfaceVariant rather than primary, so the playing
            // state stands out.
            val tint = if (canPlay) MaterialTheme.colorScheme.onSurfaceVariant
            else MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.4f)
            Icon(
                imageVector = Icons.Filled.PlayArrow,
                contentDescription = "播放",
                tint = tint
            )
        }
    }
}

/** 暂停图标。 */
@Composable
internal fun PauseIcon(tint: Color) {
    Icon(imageVector = Icons.Filled.Pause, contentDescription = "暂停", tint = tint)
}
