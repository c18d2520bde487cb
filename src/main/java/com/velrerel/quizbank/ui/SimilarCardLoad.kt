/*
 * Queries similar questions on the IO dispatcher, then publishes them into a Compose state holder.
 */
package com.velrerel.quizbank.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import com.velrerel.quizbank.data.Question
import com.velrerel.quizbank.data.Repo

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun similarCardLoad(ctx: Context, bankId: String, questionId: String, sims: MutableState<List<Question>>) {
    val r = withContext(Dispatchers.IO) { Repo.similarQuestions(ctx, bankId, questionId, 3) }
    // Assigned after withContext returns, on the caller's dispatcher; it replaces the whole list
    // at once.
    sims.value = r
}
