/*
 * Turns audio, the example list and the playing-index holder into an (Int) -> Unit that forwards
 * each index to playExampleAt.
 */
package com.velrerel.quizbank.ui

import androidx.compose.runtime.MutableState

import com.velrerel.quizbank.data.WordExample

private class PlayExampleHandler(
    private val audio: WordAudio?,
    private val exList: MutableState<List<WordExample>>,
    private val playingIndex: MutableState<Int>,
) : (Int) -> Unit {
    override fun invoke(i: Int) = playExampleAt(audio, exList, playingIndex, i)
}
