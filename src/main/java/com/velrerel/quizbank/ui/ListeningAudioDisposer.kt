/*
 * Adapts a MediaPlayer into a DisposableEffectResult, so leaving composition releases the player.
 */
package com.velrerel.quizbank.ui

import android.media.MediaPlayer
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

/** 离开页面释放 MediaPlayer——由 DisposableEffect onDispose 回调使用。 */
internal class ListeningAudioDisposer(
    @Suppress("UNUSED_PARAMETER") scope: DisposableEffectScope,
    val mp: MediaPlayer,
) : DisposableEffectResult {
    /**
     * runCatching swallows any exception thrown by release.
     */
    override fun dispose() { runCatching { mp.release() } }
}
