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
        // The lambdas capture this local copy, and keying remember on it rebuilds them only when
        // the controller changes.
        val nav = nav
        val onBankClick = remember(nav) { { id: String -> nav.navigate("bank/$id") } }
        val onPickClick = remember(nav) { { id: String -> nav.navigate("pick/$id") } }
        val onComplianceClick = remember(nav) { { id: String -> nav.navigate("compliance/$id") } }
        val onReadingClick = remember(nav) { { nav.navigate("reading") } }
        val onReportClick = remember(nav) { { nav.navigate("report") } }
        val onEmptyClick = remember { { } }
        val onLoginClick = remember(nav) { { nav.navigate("login") } }
        val onResourcesClick = remember(nav) { { nav.navigate("resources") } }
        val onProfileClick = remember(nav) { { nav.navigate("profile") } }
        val onVipClick = remember(nav) { { nav.navigate("vip") } }
        // Arguments are positional and many share a type, so reordering them still compiles but
        // sends clicks to the wrong routes.
        MineScreen(onBankClick, onPickClick, onComplianceClick, onReadingClick, onReportClick, onEmptyClick, onLoginClick, onResourcesClick, onProfileClick, onVipClick)
    }
}
