/*
 * Releases the MediaPlayer when the disposable effect leaves composition.
 */
package com.velrerel.quizbank.ui

import android.media.MediaPlayer
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

class PlayerReleaseEffect(private val scope: DisposableEffectScope, private val player: MediaPlayer) : DisposableEffectResult {
    override fun dispose() {
        // runCatching catches anything release throws, so disposal never propagates an exception.
        kotlin.runCatching(player::release)
    }
}
