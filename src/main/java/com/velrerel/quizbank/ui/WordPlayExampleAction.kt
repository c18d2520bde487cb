/*
 * Adapts playExampleAt to an (Int) -> Unit callable holding audio and example state, so only the
 * index varies.
 */
package com.velrerel.quizbank.ui

import androidx.compose.runtime.MutableState
import com.velrerel.quizbank.data.WordExample

internal class WordPlayExampleAction(
    private val audio: WordAudio,
    private val exList: MutableState<List<WordExample>>,
    private val playingIndex: MutableState<Int>,
) : (Int) -> Unit {
    override fun invoke(i: Int) {
        playExampleAt(audio, exList, playingIndex, i)
    }
}
