package com.velrerel.quizbank

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.velrerel.quizbank.data.Repo

/**
 * 题库入口：按 bankId 取课程名，加载状态后交给 EntryGate。
 */
internal class BankRouteContent(private val nav: NavHostController) {

    @Composable
    fun Content(scope: AnimatedContentScope, e: NavBackStackEntry) {
        // A missing bankId becomes an empty string, and an unknown bank gives an empty course
        // name.
        val bankId = e.arguments?.getString("bankId").orEmpty()
        val courseName = Repo.bank(bankId)?.courseName.orEmpty()
        val ctx = LocalContext.current
        var state by remember { mutableStateOf(0) }
        // Keyed on bankId, so the load reruns when the route argument changes; until it finishes,
        // EntryGate is shown state 0.
        LaunchedEffect(bankId) { state = loadBankState(ctx, bankId) }

        EntryGate(
            bankName = courseName,
            state = state,
            onFreeContent = { BankEntryContent(bankId, nav) }
        )
    }
}
