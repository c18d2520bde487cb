/*
 * Connects the English screen's three entry buttons to navigation, with each callback pushing a
 * route on the shared controller.
 */
package com.velrerel.quizbank

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.velrerel.quizbank.data.WordPrefs
import com.velrerel.quizbank.ui.EnglishScreen

class EnglishRouteContent(
    private val nav: NavHostController,
) {
    @Composable operator fun invoke(
        scope: AnimatedContentScope,
        it: NavBackStackEntry,
    ) {
        // remember(nav) keeps the same lambda instances across recompositions as long as nav is
        // unchanged.
        val onListening = remember(nav) { { nav.navigate("listening") } }
        // lastBookId is read on each click, not when the lambda is remembered, so the route
        // follows later changes.
        val onWordHome = remember(nav) { { nav.navigate("word_home/${WordPrefs.lastBookId}") } }
        val onGmdss = remember(nav) { { nav.navigate("gmdss") } }
        EnglishScreen(
            onOpenListening = onListening,
            onOpenWord = onWordHome,
            onOpenGmdss = onGmdss,
        )
    }
}
