/*
 * Holds the same arguments as HomeScreenRestart, in the same order, but replays them into
 * homeScreenEarlyRestart. Keeping the two field lists in step lets either class be built from one
 * captured argument set.
 */
package com.velrerel.quizbank.ui

import androidx.compose.runtime.Composer

// Recomposes the home screen with the arguments it was first called with.
class HomeScreenEarlyRestart(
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
     * The composer and force arrive per run, while everything else is fixed when the object is
     * built.
     */
    override fun invoke(composer: Composer, force: Int) {
        // The order must match homeScreenEarlyRestart's parameter order, because many arguments
        // share a type.
        homeScreenEarlyRestart(
            firstHandler, firstPairHandler, firstAction, secondHandler, secondAction, thirdAction,
            fourthAction, thirdHandler, fifthAction, sixthAction, seventhAction, secondPairHandler,
            eighthAction, ninthAction, changed, changed1, defaults, composer, force
        )
    }
}
