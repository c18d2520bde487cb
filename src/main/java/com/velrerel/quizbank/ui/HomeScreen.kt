/*
 * The home screen. Its 14 handlers come positionally from HomeRouteContent; three (String) -> Unit
 * handlers, two pair handlers and nine actions share types, so any reordering would still compile.
 */
package com.velrerel.quizbank.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.velrerel.quizbank.api.ActivityApi
import com.velrerel.quizbank.api.teamInfo
import com.velrerel.quizbank.api.TokenStore
import com.velrerel.quizbank.data.Repo
import com.velrerel.quizbank.data.SearchHit
import com.velrerel.quizbank.ui.theme.QuizColors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

// 首页科目：与黄金题库的科目 key 一致
val SUBJECTS = listOf(
    SubjectDef("navigation", "航海学", QhIcons.Compass, listOf("航海学")),
    SubjectDef("collision", "船舶操纵与避碰", QhIcons.ShipWheel, listOf("船舶操纵与避碰")),
    SubjectDef("cargo", "船舶结构与货运", QhIcons.Container, listOf("船舶结构与货运")),
    SubjectDef("management", "船舶管理", QhIcons.Clipboard, listOf("船舶管理")),
    SubjectDef("english", "航海英语", QhIcons.Globe, listOf("航海英语")),
)

@Composable
fun HomeScreen(
    onOpenBank: (String) -> Unit,
    onOpenQuestion: (String, String) -> Unit,
    onOpenFormulas: () -> Unit,
    onOpenSubject: (String) -> Unit,
    onOpenRank: () -> Unit,
    onOpenProfile: () -> Unit,
    onOpenVip: () -> Unit,
    onOpenPick: (String) -> Unit,
    onOpenPrint: () -> Unit,
    onOpenTeam: () -> Unit,
    onOpenWordExam: () -> Unit,
    onStartQuiz: (String, String) -> Unit,
    onOpenSeed: () -> Unit,
    onOpenTeamShortcut: () -> Unit,
) {
    val ctx = LocalContext.current
    // If banks are already loaded, the screen starts ready and skips loading.
    var ready by remember { mutableStateOf(Repo.banks.isNotEmpty()) }
    LaunchedEffect(Unit) { if (!ready) { withContext(Dispatchers.IO) { Repo.init(ctx) }; ready = true } }
    val searchState = remember { mutableStateOf("") }
    val query = searchState.value.trim()
    val hits = remember { mutableStateOf(emptyList<SearchHit>()) }
    // Debounced: a new query cancels the pending search.
    LaunchedEffect(query, ready) {
        if (query.isEmpty() || !ready) { hits.value = emptyList(); return@LaunchedEffect }
        delay(300)
        hits.value = withContext(Dispatchers.IO, searchRepo(ctx, query))
    }
    val formulaHits = remember(query, ready) {
        if (query.isEmpty()) emptyList() else Repo.formulas().filter {
            it.name.contains(query) || it.formula.contains(query) || it.note.contains(query) || it.category.contains(query)
        }
    }
    val teamInfo = remember { mutableStateOf<ActivityApi.TeamInfo?>(null) }
    val seedStatus = remember { mutableStateOf<ActivityApi.SeedStatus?>(null) }
    LaunchedEffect(Unit) {
        if (TokenStore.isLoggedIn()) {
            teamInfo.value = ActivityApi.teamInfo().getOrNull()
            seedStatus.value = com.velrerel.quizbank.api.seedStatus().getOrNull()
        }
    }
    val openSubjects = remember { mutableStateMapOf<String, Boolean>() }
    // Until the bank index loads, only a spinner is drawn.
    if (!ready) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
        return
    }
    val rank = remember { RankPrefs.current(ctx) }
    Scaffold(
        topBar = {
            Row(Modifier.padding(start = 16.dp, end = 4.dp, top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("启航题库", Modifier.weight(1f), style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
                AssistChip(onClick = onOpenRank, label = { Text(rank?.name ?: "选职级") })
                IconButton(onClick = onOpenVip) { QhIcon(QhIcons.Crown, tint = QuizColors.brandGoldDeep) }
                IconButton(onClick = onOpenProfile) { QhIcon(QhIcons.User) }
            }
        },
        containerColor = MaterialTheme.colorScheme.background,
    ) { pad ->
        LazyColumn(Modifier.fillMaxSize().padding(pad), contentPadding = PaddingValues(14.dp)) {
            if (query.isEmpty()) item(key = "entries") {
                Row(Modifier.horizontalScroll(rememberScrollState()).padding(bottom = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    HomeEntry(QhIcons.XCircle, "错题本") { onOpenPick("wrong") }
                    HomeEntry(QhIcons.Star, "收藏夹") { onOpenPick("star") }
                    HomeEntry(QhIcons.Printer, "打印") { onOpenPrint() }
                    HomeEntry(QhIcons.Pencil, "单词听写") { onOpenWordExam() }
                    HomeEntry(QhIcons.Ruler, "公式速查") { onOpenFormulas() }
                    HomeEntry(QhIcons.Users, "学习搭子") { onOpenTeamShortcut() }
                }
            }
            homeScreenListContent(
                query, formulaHits, onOpenFormulas, hits, searchState, onOpenQuestion, onStartQuiz,
                onOpenTeam, onOpenSeed, teamInfo, seedStatus, SUBJECTS, openSubjects, onOpenBank,
                onOpenSubject
            )
        }
    }
}

/** 首页快捷入口：图标 + 文字 */
@Composable
private fun HomeEntry(icon: Int, label: String, onClick: () -> Unit) {
    Card(Modifier.clickable(onClick = onClick), RoundedCornerShape(12.dp),
        CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)) {
        Column(Modifier.padding(horizontal = 14.dp, vertical = 10.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            QhIcon(icon, tint = MaterialTheme.colorScheme.primary)
            Text(label, Modifier.padding(top = 4.dp), style = MaterialTheme.typography.labelMedium)
        }
    }
}
