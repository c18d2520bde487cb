/*
 * Maps each MineScreen action to a route on nav through remembered callbacks, then hands them all
 * to MineScreen.
 */
package com.velrerel.quizbank

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.velrerel.quizbank.ui.MineScreen

internal class MineRouteContent(private val nav: NavHostController) {
    @Composable
    fun AnimatedContentScope.Content(entry: NavBackStackEntry) {
        val nav = nav
        // Remembered on nav, so each callback keeps its identity across recompositions until the
        // controller changes. The id goes into the route unchanged.
        val onBankClick = remember(nav) { { id: String -> nav.navigate("bank/$id") } }
        val onPickClick = remember(nav) { { id: String -> nav.navigate("pick/$id") } }
        val onComplianceClick = remember(nav) { { id: String -> nav.navigate("compliance/$id") } }
        val onReadingClick = remember(nav) { { nav.navigate("reading") } }
        val onReportClick = remember(nav) { { nav.navigate("report") } }
        // Reuses the compliance route with the fixed id "about".
        val onAboutClick = remember(nav) { { nav.navigate("compliance/about") } }
        val onLoginClick = remember(nav) { { nav.navigate("login") } }
        val onResourcesClick = remember(nav) { { nav.navigate("resources") } }
        // The settings action opens the "profile" route, the same route the home route's profile
        // click opens.
        val onProfileClick = remember(nav) { { nav.navigate("profile") } }
        val onVipClick = remember(nav) { { nav.navigate("vip") } }
        // Many arguments share a type, so from the sixth on they are named to reach their own routes.
        MineScreen(onBankClick, onPickClick, onComplianceClick, onReadingClick, onReportClick, onOpenMember = onVipClick, onOpenLogin = onLoginClick, onOpenResources = onResourcesClick, onOpenSettings = onProfileClick, onOpenAbout = onAboutClick)
    }
}
