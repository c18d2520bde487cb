/*
 * Shows a centered spinner while the question-bank index loads, then moves on to the subject route
 * for the same key. The composable starts the work through LaunchedEffect, and a top-level suspend
 * function does the loading and the navigation.
 */
package com.velrerel.quizbank

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.velrerel.quizbank.data.Repo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class LoadingRouteContent(
    private val nav: NavHostController,
) {
    @Composable operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // A missing "key" argument becomes an empty string instead of throwing.
        val key = entry.arguments?.getString("key") ?: ""
        // Runs again only when key changes, and is cancelled when this screen leaves composition.
        LaunchedEffect(key) { loadingEffect(key, nav) }

        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center,
        ) {
            CircularProgressIndicator()
        }
    }
}

/** 加载题库索引后进入科目页 subject/{key}，并把 loading 页移出返回栈。 */
private suspend fun loadingEffect(key: String, nav: NavHostController) {
    // Init runs on the IO dispatcher so the main thread keeps drawing the spinner.
    withContext(Dispatchers.IO) { Repo.init(nav.context) }
    nav.navigate("subject/$key") { popUpTo("loading/{key}") { inclusive = true } }
}
