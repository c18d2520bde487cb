/*
 * Shows a four-item bottom navigation bar for the routes "home", "english", "board" and "mine"
 * when showBar is true. The caller owns the current route, which decides the selected item, and
 * the controller that each click navigates with. hasUpdate is read while composing, so changing
 * its value shows or hides a badge on the last item without the caller recomposing the bar.
 */
package com.velrerel.quizbank

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.EmojiFlags
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController

@Composable
internal fun AppNavBar(
    showBar: Boolean,
    route: String?,
    nav: NavHostController,
    hasUpdate: MutableState<Boolean>
) {
    // Returning early emits no bar at all, rather than an empty one.
    if (!showBar) return

    NavigationBar {
        // A null or unknown route matches no item, so nothing is selected and every tap navigates.
        val current = route

        NavigationBarItem(
            selected = current == "home",
            onClick = remember(current, nav) {
                {
                    // Tapping the tab that is already selected does nothing, and launchSingleTop
                    // keeps a destination already at the top of the back stack from being stacked
                    // a second time.
                    if (current != "home") nav.navigate("home") {
                        launchSingleTop = true
                    }
                }
            },
            icon = { Icon(Icons.Filled.Home, null) },
            label = { Text("首页") }
        )

        NavigationBarItem(
            selected = current == "english",
            onClick = remember(current, nav) {
                {
                    if (current != "english") nav.navigate("english") {
                        launchSingleTop = true
                    }
                }
            },
            icon = { Icon(Icons.Filled.EmojiFlags, null) },
            label = { Text("英语") }
        )

        NavigationBarItem(
            selected = current == "board",
            onClick = remember(current, nav) {
                {
                    if (current != "board") nav.navigate("board") {
                        launchSingleTop = true
                    }
                }
            },
            icon = { Icon(Icons.Filled.Description, null) },
            label = { Text("留言") }
        )

        NavigationBarItem(
            selected = current == "mine",
            onClick = remember(current, nav) {
                {
                    if (current != "mine") nav.navigate("mine") {
                        launchSingleTop = true
                    }
                }
            },
            icon = {
                BadgedBox(
                    badge = {
                        if (hasUpdate.value) {
                            // The badge exists only while hasUpdate is true.
                            Badge {
                                Text("新")
                            }
                        }
                    }
                ) { Icon(Icons.Filled.Settings, null) }
            },
            label = { Text("我的") }
        )
    }
}
