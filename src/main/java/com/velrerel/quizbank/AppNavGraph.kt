/*
 * Builds the app's single navigation graph: one NavHost bound to the injected controller, starting
 * at the given route, with every screen registered under a route string. Almost every screen
 * receives the same controller so it can navigate among these routes. The login route also gets
 * the network callback, and the board route gets nothing. Routes with braces declare typed
 * arguments that Navigation parses from the path or query string before the screen is composed. A
 * destination is found by matching its pattern, so these route strings and the strings that
 * screens navigate to must stay in step.
 */
package com.velrerel.quizbank

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import com.velrerel.quizbank.ui.boardScreen
import com.velrerel.quizbank.ui.complianceScreen
import com.velrerel.quizbank.ui.depthScreen
import com.velrerel.quizbank.ui.formulasScreen
import com.velrerel.quizbank.ui.gmdssScreen
import com.velrerel.quizbank.ui.goldScreen
import com.velrerel.quizbank.ui.goldenScreen
import com.velrerel.quizbank.ui.knotScreen
import com.velrerel.quizbank.ui.listeningMockHistoryScreen
import com.velrerel.quizbank.ui.listeningQuizScreen
import com.velrerel.quizbank.ui.listeningScreen
import com.velrerel.quizbank.ui.listeningSelfScreen
import com.velrerel.quizbank.ui.listeningTreeScreen
import com.velrerel.quizbank.ui.loginScreen
import com.velrerel.quizbank.ui.mockBankScreen
import com.velrerel.quizbank.ui.mockHistoryScreen
import com.velrerel.quizbank.ui.mockQuizScreen
import com.velrerel.quizbank.ui.mockScreen
import com.velrerel.quizbank.ui.pickScreen
import com.velrerel.quizbank.ui.printScreen
import com.velrerel.quizbank.ui.profileScreen
import com.velrerel.quizbank.ui.pronounceScreen
import com.velrerel.quizbank.ui.quizScreen
import com.velrerel.quizbank.ui.rankScreen
import com.velrerel.quizbank.ui.readingScreen
import com.velrerel.quizbank.ui.reportScreen
import com.velrerel.quizbank.ui.resGuideScreen
import com.velrerel.quizbank.ui.resourcesScreen
import com.velrerel.quizbank.ui.seedScreen
import com.velrerel.quizbank.ui.setPwdScreen
import com.velrerel.quizbank.ui.speakingScreen
import com.velrerel.quizbank.ui.speakingTypeScreen
import com.velrerel.quizbank.ui.subScreen
import com.velrerel.quizbank.ui.subjectScreen
import com.velrerel.quizbank.ui.teamScreen
import com.velrerel.quizbank.ui.vipScreen
import com.velrerel.quizbank.ui.walkmanScreen
import com.velrerel.quizbank.ui.wordBooksScreen
import com.velrerel.quizbank.ui.wordFavScreen
import com.velrerel.quizbank.ui.wordHomeScreen
import com.velrerel.quizbank.ui.wordMasteredScreen
import com.velrerel.quizbank.ui.wordPracticeScreen
import com.velrerel.quizbank.ui.wordReportScreen
import com.velrerel.quizbank.ui.wordScreen
import com.velrerel.quizbank.ui.wordSelfBankScreen
import com.velrerel.quizbank.ui.wrongbookScreen

/**
 * AppRoot 的页面内容：按 [pad] 内边距铺满的 NavHost，起始路由为 [startDest]，注册全部页面路由。
 *
 * [onEnsureNetwork] 只转交给登录页。
 */
internal class AppNavGraph(
    private val nav: NavHostController,
    private val startDest: String,
    private val onEnsureNetwork: () -> Unit,
) {

    /**
     * The operator lets whoever holds this object call it like a composable function, passing in
     * the padding from the surrounding layout. Each call emits the NavHost again with the same
     * controller and start route.
     */
    @Composable
    operator fun invoke(pad: PaddingValues) {
        // startDest must equal one of the route patterns registered below, because NavHost
        // resolves the start destination against this graph. The modifier first fills the parent
        // and then insets the content by pad.
        NavHost(
            nav,
            startDest,
            modifier = Modifier.fillMaxSize().padding(pad),
        ) {

            // The board screen is composed without the controller, so it cannot navigate through
            // this graph by itself.
            composable("board") { _ -> boardScreen() }
            composable("seed") { seedScreen(nav) }
            composable("team") { teamScreen(nav) }
            composable("print") { printScreen(nav) }
            composable("rank") { rankScreen(nav) }
            composable("home") { homeScreen(nav) }
            composable("english") { englishScreen(nav) }
            composable("gmdss") { gmdssScreen(nav) }
            // 背单词相关页面
            composable("word") { wordScreen(nav) }
            composable("word_books") { wordBooksScreen(nav) }
            composable("word_self_bank") { wordSelfBankScreen(nav) }
            // A book value fills exactly one path segment, so "word_home/abc" matches with book =
            // "abc". A value that contains a slash would spill into another segment and match
            // nothing, so callers need to encode it.
            composable("word_home/{book}",
                arguments = listOf(navArgument("book") { type = NavType.StringType }),
            ) { wordHomeScreen(nav) }
            composable("word_fav/{book}",
                arguments = listOf(navArgument("book") { type = NavType.StringType }),
            ) { wordFavScreen(nav) }
            composable("word_report/{book}",
                arguments = listOf(navArgument("book") { type = NavType.StringType }),
            ) { wordReportScreen(nav) }
            composable("word_mastered/{book}",
                arguments = listOf(navArgument("book") { type = NavType.StringType }),
            ) { wordMasteredScreen(nav) }
            // "word" and "word/{book}/{mode}" can both exist because matching also counts
            // segments. "word" alone opens the word screen, while "word/b1/m1" opens practice with
            // book "b1" and mode "m1".
            composable("word/{book}/{mode}",
                arguments = listOf(
                    navArgument("book") { type = NavType.StringType },
                    navArgument("mode") { type = NavType.StringType },
                ),
            ) { wordPracticeScreen(nav) }
            composable("listening") { listeningScreen(nav) }
            composable("listening_mock_history") { listeningMockHistoryScreen(nav) }
            // Both asset and type are required path segments. Navigating to "listening_self/a1",
            // which has only one segment, matches no route here.
            composable(
                "listening_self/{asset}/{type}",
                arguments = listOf(
                    navArgument("asset") { type = NavType.StringType },
                    navArgument("type") { type = NavType.StringType },
                ),
            ) { listeningSelfScreen(nav) }
            composable("speaking") { speakingScreen(nav) }
            composable("speaking_type/{mode}",
                arguments = listOf(navArgument("mode") { type = NavType.StringType }),
            ) { speakingTypeScreen(nav) }
            // The mock routes split the same way as the word routes. "mock" opens the mock home,
            // "mock/b1" opens mockBankScreen with bankId "b1", and "mock_quiz/..." has a different
            // prefix.
            composable("mock") { mockScreen(nav) }
            // isListening is parsed as a Boolean from its path segment, as in "mock_quiz/true".
            composable("mock_quiz/{isListening}",
                arguments = listOf(navArgument("isListening") { type = NavType.BoolType }),
            ) { mockQuizScreen(nav) }
            composable("listening_tree/{mode}",
                arguments = listOf(navArgument("mode") { type = NavType.StringType }),
            ) { listeningTreeScreen(nav) }
            composable("golden") { goldenScreen(nav) }
            // idx is a query argument that defaults to 0. "listening_quiz/c1" gives idx 0, and
            // "listening_quiz/c1?idx=3" gives idx 3, with chapterId "c1" in both cases.
            composable("listening_quiz/{chapterId}?idx={idx}",
                arguments = listOf(
                    navArgument("chapterId") { type = NavType.StringType },
                    navArgument("idx") { type = NavType.IntType; defaultValue = 0 },
                ),
            ) { listeningQuizScreen(nav) }
            // audioFile 为可选参数，缺省为 null
            composable("pronounce/{sentence}?audioFile={audioFile}",
                arguments = listOf(
                    navArgument("sentence") { type = NavType.StringType },
                    navArgument("audioFile") { type = NavType.StringType; nullable = true; defaultValue = null },
                ),
            ) { pronounceScreen(nav) }
            composable("res_guide") { resGuideScreen(nav) }
            composable("resources") { resourcesScreen(nav) }
            composable("mine") { mineScreen(nav) }
            composable("profile") { profileScreen(nav) }
            composable("vip") { vipScreen(nav) }
            composable("compliance/{type}",
                arguments = listOf(navArgument("type") { type = NavType.StringType }),
            ) { complianceScreen(nav) }
            composable("subject/{key}",
                arguments = listOf(navArgument("key") { type = NavType.StringType }),
            ) { subjectScreen(nav) }
            composable("gold/{key}",
                arguments = listOf(navArgument("key") { type = NavType.StringType }),
            ) { goldScreen(nav) }
            // The bank, wrongbook, depth, mock and mockhistory routes all take their id as a
            // single bankId string, so one bank id can be passed between these screens unchanged.
            composable("bank/{bankId}",
                arguments = listOf(navArgument("bankId") { type = NavType.StringType }),
            ) { bankScreen(nav) }
            composable("wrongbook/{bankId}",
                arguments = listOf(navArgument("bankId") { type = NavType.StringType }),
            ) { wrongbookScreen(nav) }
            // sub needs both segments: "sub/b1/i1" gives bankId "b1" and itemId "i1", while
            // "sub/b1" matches nothing.
            composable("sub/{bankId}/{itemId}",
                arguments = listOf(
                    navArgument("bankId") { type = NavType.StringType },
                    navArgument("itemId") { type = NavType.StringType },
                ),
            ) { subScreen(nav) }
            composable("pick/{mode}",
                arguments = listOf(navArgument("mode") { type = NavType.StringType }),
            ) { pickScreen(nav) }
            composable("depth/{bankId}",
                arguments = listOf(navArgument("bankId") { type = NavType.StringType }),
            ) { depthScreen(nav) }
            composable("knot") { knotScreen(nav) }
            // All four quiz arguments are required path segments, so a navigation call must supply
            // each one, as in "quiz/b1/i1/s/x". Leaving any one out matches no route.
            composable("quiz/{bankId}/{itemId}/{src}/{srcId}",
                arguments = listOf(
                    navArgument("bankId") { type = NavType.StringType },
                    navArgument("itemId") { type = NavType.StringType },
                    navArgument("src") { type = NavType.StringType },
                    navArgument("srcId") { type = NavType.StringType },
                ),
            ) { quizScreen(nav) }
            composable("mock/{bankId}",
                arguments = listOf(navArgument("bankId") { type = NavType.StringType }),
            ) { mockBankScreen(nav) }
            // "mockhistory" has no underscore, unlike "listening_mock_history" above, so the two
            // history routes differ in their prefix as well as in whether they take a bankId.
            composable("mockhistory/{bankId}",
                arguments = listOf(navArgument("bankId") { type = NavType.StringType }),
            ) { mockHistoryScreen(nav) }
            composable("formulas") { formulasScreen(nav) }
            composable("reading") { readingScreen(nav) }
            composable("report") { reportScreen(nav) }
            composable("login") { loginScreen(nav, onEnsureNetwork) }
            // 设置密码页：mode 未声明参数类型，按默认字符串处理
            composable("setpwd/{mode}") { backStackEntry -> setPwdScreen(nav, backStackEntry) }
            composable("walkman") { walkmanScreen(nav) }

        }
    }
}
