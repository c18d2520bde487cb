/*
 * Runs the repository's similar-question lookup on the IO dispatcher, passing 3, and returns the
 * resulting list to the suspended caller.
 */
package com.velrerel.quizbank.ui

import android.content.Context

import com.velrerel.quizbank.data.Question
import com.velrerel.quizbank.data.Repo

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun similarCardFetch(ctx: Context, bankId: String, questionId: String): List<Question> =
    withContext(Dispatchers.IO) { Repo.similarQuestions(ctx, bankId, questionId, 3) }
