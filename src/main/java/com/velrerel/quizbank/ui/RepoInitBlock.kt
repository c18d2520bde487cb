/*
 * Only the Context held at construction reaches Repo.init; the CoroutineScope argument is not
 * read.
 */
package com.velrerel.quizbank.ui

import android.content.Context
import kotlinx.coroutines.CoroutineScope

// 在协程中初始化 Repo
private class RepoInitBlock(private val ctx: Context) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        com.velrerel.quizbank.data.Repo.init(ctx)
    }
}
