/*
 * Releases the given MediaPlayer when its DisposableEffect is disposed.
 */
package com.velrerel.quizbank.ui

import android.media.MediaPlayer
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

/** 离开页面释放 MediaPlayer。 */
internal class SpeakingAudioDisposer(
    @Suppress("UNUSED_PARAMETER") scope: DisposableEffectScope,
    val mp: MediaPlayer,
) : DisposableEffectResult {
    /**
     * Any exception from release is caught and discarded.
     */
    override fun dispose() { runCatching { mp.release() } }
}
