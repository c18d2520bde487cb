/*
 * Wraps Repo.init(ctx) as a suspend block that can be passed to a coroutine builder such as
 * launch.
 */
package com.velrerel.quizbank.ui

import android.content.Context
import com.velrerel.quizbank.data.Repo
import kotlinx.coroutines.CoroutineScope

internal fun initRepo(ctx: Context): suspend CoroutineScope.() -> Unit = {
    Repo.init(ctx)
}
