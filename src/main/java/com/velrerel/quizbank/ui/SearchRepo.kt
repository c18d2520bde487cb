/*
 * Wraps Repo.search as a suspend block returning its hits, usable with async or withContext.
 */
package com.velrerel.quizbank.ui

import android.content.Context
import com.velrerel.quizbank.data.Repo
import com.velrerel.quizbank.data.SearchHit
import kotlinx.coroutines.CoroutineScope

/**
 * ctx and q are fixed when the block is built, not when it runs.
 */
internal fun searchRepo(ctx: Context, q: String): suspend CoroutineScope.() -> List<SearchHit> = {
    Repo.search(ctx, q)
}
