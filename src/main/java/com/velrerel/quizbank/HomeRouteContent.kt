/*
 * Hosts the home route: on first composition it polls ResourceRepo until packages appear or a
 * limit passes, then may open the resource guide. It also builds the navigation callbacks that
 * HomeScreen takes, each building a route string from its arguments, and passes them by position,
 * so their order must match HomeScreen's parameters.
 */
package com.velrerel.quizbank

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.velrerel.quizbank.api.ResourceRepo
import com.velrerel.quizbank.data.WordPrefs
import com.velrerel.quizbank.ui.HomeScreen
import kotlinx.coroutines.delay

internal class HomeRouteContent(private val nav: NavHostController) {
    @Composable
    fun AnimatedContentScope.Content(entry: NavBackStackEntry) {
        // 冷启动引导：最多等待约 5 秒资源列表加载，需要首次下载且未跳过引导时进入引导页
        LaunchedEffect(Unit) {
            // Counts 200 ms polls, and 25 of them make the limit. The loop leaves early as soon as
            // packages() returns anything.
            var waited = 0
            while (ResourceRepo.packages().isEmpty() && waited < 25) {
                delay(200); waited++
            }
            // This check runs after the loop whether it ended on data or on timeout, so it may see
            // an empty package list.
            if (ResourceRepo.needsFirstDownload() && !ResourceRepo.isGuideSkipped()) nav.navigate("res_guide")
        }
        val nav = nav
        val context = LocalContext.current
        // Keying remember on nav keeps the same lambda instances across recompositions for as long
        // as the controller stays the same.
        val onBankClick = remember(nav) { { id: String -> nav.navigate("bank/$id") } }
        val onBankQuestionClick = remember(nav) {
            { bankId: String, questionId: String ->
                nav.navigate("quiz/$bankId/search/qid/$questionId")
            }
        }
        val onFormulasClick = remember(nav) { { nav.navigate("formulas") } }
        val onSubjectClick = remember(nav) { { id: String -> nav.navigate("subject/$id") } }
        val onRankClick = remember(nav) { { nav.navigate("rank") } }
        val onProfileClick = remember(nav) { { nav.navigate("profile") } }
        val onVipClick = remember(nav) { { nav.navigate("vip") } }
        val onPickClick = remember(nav) { { id: String -> nav.navigate("pick/$id") } }
        val onPrintClick = remember(nav) { { nav.navigate("print") } }
        val onTeamClick = remember(nav) { { nav.navigate("team") } }
        // WordPrefs.lastBookId is read on each click, not when the lambda is remembered, so id
        // "b1" gives the route "word/b1/exam".
        val onWordExamClick = remember(nav) { { nav.navigate("word/" + WordPrefs.lastBookId + "/exam") } }
        // The item id fills two segments of this route.
        val onItemClick = remember(nav) { { bankId: String, itemId: String ->
            nav.navigate("quiz/$bankId/$itemId/item/$itemId")
        } }
        val onSeedClick = remember(nav) { { nav.navigate("seed") } }
        val onTeamShortcutClick = remember(nav) { { nav.navigate("team") } }
        HomeScreen(onBankClick, onBankQuestionClick, onFormulasClick, onSubjectClick, onRankClick, onProfileClick, onVipClick, onPickClick, onPrintClick, onTeamClick, onWordExamClick, onItemClick, onSeedClick, onTeamShortcutClick)
    }
}
