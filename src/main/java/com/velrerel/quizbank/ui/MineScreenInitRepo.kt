package com.velrerel.quizbank.ui

import android.content.Context
import com.velrerel.quizbank.data.Repo

// Initializes the repository from a coroutine.
internal suspend fun initRepo(ctx: Context) {
    // Declared suspend, so callers must run it inside a coroutine.
    Repo.init(ctx)
}
