package com.velrerel.quizbank

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

/** AppRoot 的导航宿主：[AppNavGraph] 注册的全部路由，铺在 [modifier] 里。 */
@Composable
fun AppNavHost(
    nav: NavHostController,
    startRoute: String,
    onEnsureNetwork: () -> Unit,
    onRequestRevealBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Box(modifier) { AppNavGraph(nav, startRoute, onEnsureNetwork)(PaddingValues()) }
}

/** The back stack entry of the destination being composed (NavHost provides it as the view model store owner). */
@Composable
internal fun currentEntry(): NavBackStackEntry = LocalViewModelStoreOwner.current as NavBackStackEntry

@Composable
internal fun AnimatedContentScope.homeScreen(nav: NavHostController) =
    with(HomeRouteContent(nav)) { Content(currentEntry()) }

@Composable
internal fun AnimatedContentScope.mineScreen(nav: NavHostController) =
    with(MineRouteContent(nav)) { Content(currentEntry()) }

@Composable
internal fun AnimatedContentScope.englishScreen(nav: NavHostController) =
    EnglishRouteContent(nav)(this, currentEntry())

@Composable
internal fun AnimatedContentScope.bankScreen(nav: NavHostController) =
    BankRouteContent(nav).Content(this, currentEntry())
