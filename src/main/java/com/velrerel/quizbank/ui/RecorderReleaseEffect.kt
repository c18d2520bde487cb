/*
 * Releases the recorder controller when the disposable effect is disposed.
 */
package com.velrerel.quizbank.ui

import androidx.compose.runtime.DisposableEffectResult

class RecorderReleaseEffect(private val recorder: RecorderController) : DisposableEffectResult {
    override fun dispose() {
        recorder.release()
    }
}
