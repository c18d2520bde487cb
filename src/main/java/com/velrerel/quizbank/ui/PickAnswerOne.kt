/*
 * Wraps the answer-picking state into a one-argument callback: each call passes its index,
 * together with all thirteen captured fields, to pick.
 */
package com.velrerel.quizbank.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.velrerel.quizbank.data.SrsScheduler
import com.velrerel.quizbank.data.WordEntry
import com.velrerel.quizbank.data.WordExample
import com.velrerel.quizbank.data.WordProgress

import kotlinx.coroutines.CoroutineScope

/**
 * audio is nullable and passed on unchanged, so pick receives null when no WordAudio was supplied.
 */
private class PickAnswerOne(
    private val options: MutableState<List<String>>,
    private val correctOption: MutableState<String>,
    private val queue: SnapshotStateList<WordProgress>,
    private val scope: CoroutineScope,
    private val audio: WordAudio?,
    private val phase: MutableState<RevPhase>,
    private val entries: MutableState<Map<String, WordEntry>>,
    private val lastCorrect: MutableState<Boolean>,
    private val correctCount: MutableState<Int>,
    private val wrongCount: MutableState<Map<String, Int>>,
    private val scheduler: SrsScheduler,
    private val exList: MutableState<List<WordExample>>,
    private val playingIndex: MutableState<Int>,
) : (Int) -> Unit {
    /**
     * The index i goes last in the argument list; the captured fields come first, in declaration
     * order.
     */
    override fun invoke(i: Int) = pick(
        options, correctOption, queue, scope, audio, phase, entries,
        lastCorrect, correctCount, wrongCount, scheduler, exList, playingIndex, i,
    )
}
