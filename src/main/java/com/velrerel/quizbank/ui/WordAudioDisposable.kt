/*
 * Releases the held MediaPlayer when Compose disposes the effect that returned this result.
 */
package com.velrerel.quizbank.ui

import android.media.MediaPlayer

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

/**
 * Any exception thrown by release is swallowed by runCatching.
 */
private class WordAudioDisposable(private val scope: DisposableEffectScope, private val mp: MediaPlayer): DisposableEffectResult { override fun dispose(){ runCatching{ mp.release() } } }
