/*
 * Holds every argument of a home screen call so homeScreenRestart can be called again with the
 * same values. It matches the (Composer, Int) -> Unit shape that Compose uses for recompose
 * blocks. The changed, changed1 and defaults ints travel with the lambdas unchanged, so the
 * repeated call sees the same flags as the first.
 */
package com.velrerel.quizbank.ui

import androidx.compose.runtime.Composer

// Recomposes the home screen with the arguments it was first called with.
class HomeScreenRestart(
    private val firstHandler: (String) -> Unit,
    private val firstPairHandler: (String, String) -> Unit,
    private val firstAction: () -> Unit,
    private val secondHandler: (String) -> Unit,
    private val secondAction: () -> Unit,
    private val thirdAction: () -> Unit,
    private val fourthAction: () -> Unit,
    private val thirdHandler: (String) -> Unit,
    private val fifthAction: () -> Unit,
    private val sixthAction: () -> Unit,
    private val seventhAction: () -> Unit,
    private val secondPairHandler: (String, String) -> Unit,
    private val eighthAction: () -> Unit,
    private val ninthAction: () -> Unit,
    private val changed: Int,
    private val changed1: Int,
    private val defaults: Int,
) : (Composer, Int) -> Unit {
    /**
     * The force int comes from the caller at each run; only it and the composer differ between
     * runs.
     */
    override fun invoke(composer: Composer, force: Int) {
        // Three (String) -> Unit handlers, two pair handlers and nine actions share types, so any
        // reordering here would still compile.
        homeScreenRestart(
            firstHandler, firstPairHandler, firstAction, secondHandler, secondAction, thirdAction,
            fourthAction, thirdHandler, fifthAction, sixthAction, seventhAction, secondPairHandler,
            eighthAction, ninthAction, changed, changed1, defaults, composer, force
        )
    }
}
