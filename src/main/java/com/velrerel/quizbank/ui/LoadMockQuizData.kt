/*
 * Thin suspend wrapper that hands mock quiz data loading to ListeningRepo.load.
 */
package com.velrerel.quizbank.ui

import android.content.Context
import com.velrerel.quizbank.data.ListeningData
import com.velrerel.quizbank.data.ListeningRepo

internal suspend fun loadMockQuizData(ctx: Context): ListeningData =
    ListeningRepo.load(ctx)
