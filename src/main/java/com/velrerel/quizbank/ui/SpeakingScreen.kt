/*
 * Builds the spoken-practice menu for the three speaking question types. It loads the question
 * bank off the main thread and counts each type's questions after deleted ones are filtered out.
 * For each type it shows one card: the main row restarts at the first question, and an optional
 * row resumes at the last saved index. Three further cards open the random, favourite and deleted
 * lists. speakingScreen turns the callbacks into navigation routes.
 */
package com.velrerel.quizbank.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.velrerel.quizbank.data.ListeningPrefs
import com.velrerel.quizbank.data.ListeningRepo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 口语一级：三题型入口定义（图标+说明） */
data class SpeakTypeDef(val type: String, val name: String, val desc: String, val icon: Int)

/**
 * The type codes here are matched against each question's type and the saved last speak type, and
 * they are placed in the quiz route. The list order decides which accent colour each card gets.
 */
private val SPEAK_TYPE_DEFS = listOf(
    SpeakTypeDef("s01", "朗读题", "跟读答案", QhIcons.Messages),
    SpeakTypeDef("s02", "口述题", "听题口述", QhIcons.Mic),
    SpeakTypeDef("s03", "简答题", "听题简答", QhIcons.Message)
)

/**
 * 卡片入口风格：点整卡「重新开始」，底部「继续 · 第 N 题」。
 * Card + accent border + 左侧 QhIcon + 右⟩ 暗示。
 */
@Composable
fun SpeakingScreen(
    onBack: () -> Unit,
    onOpenTypes: (scope: String) -> Unit,
    onStartType: (type: String, startIdx: Int) -> Unit
) {
    val ctx = LocalContext.current
    /**
     * The state starts as an empty map, so every card shows 0 questions until the load finishes.
     * produceState has no keys, so the load runs once while this screen stays in composition.
     */
    val counts by produceState(initialValue = emptyMap<String, Int>()) {
        // 三型会话题各自的剔除删除后题量
        value = withContext(Dispatchers.IO) {
            // Loading runs on Dispatchers.IO because withContext moves it off the main thread. The
            // whole bank is loaded once and then split by type.
            val data = ListeningRepo.load(ctx)
            SPEAK_TYPE_DEFS.associate { def ->
                def.type to ListeningPrefs.filterDeleted(data.questions.filter { it.type == def.type }).size
            }
        }
    }
    /**
     * These are read directly during composition. Only the type equal to lastType can get a resume
     * row.
     */
    val lastType = ListeningPrefs.getLastSpeakType()
    val lastIdx = ListeningPrefs.getLastSpeakIdx()
    Scaffold(
        topBar = { QuizTopBar("会话学习", onBack = onBack) },
        containerColor = MaterialTheme.colorScheme.background
    ) { p ->
        Column(
            Modifier.fillMaxSize().padding(p).verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // Cards pick accents by index modulo the list size. With three types, each type gets
            // its own colour.
            val accents = listOf(
                MaterialTheme.colorScheme.primary,
                MaterialTheme.colorScheme.secondary,
                MaterialTheme.colorScheme.tertiary
            )
            SPEAK_TYPE_DEFS.forEachIndexed { i, def ->
                val total = counts[def.type] ?: 0
                // A value of -1 means the card has no resume row. If total is 0, the result is -1
                // even when the type matches, which also avoids coerceIn(0, -1) throwing. For
                // example, lastIdx 12 with total 10 clamps to 9 and is shown as "第 10 题".
                val resumeIdx = if (def.type == lastType && total > 0) lastIdx.coerceIn(0, total - 1) else -1
                SpeakingTypeEntryCard(
                    icon = def.icon,
                    title = def.name,
                    subtitle = "${def.desc} · $total 题",
                    accent = accents[i % accents.size],
                    resumeIdx = resumeIdx,
                    onStartFresh = { onStartType(def.type, 0) },
                    onResume = { if (resumeIdx >= 0) onStartType(def.type, resumeIdx) }
                )
            }
            // Each scope string becomes the route speaking_type/<scope>, such as
            // speaking_type/random.
            SpeakingEntryCard(QhIcons.Compass, "随机练习", "会话题随机打乱", MaterialTheme.colorScheme.secondary) {
                onOpenTypes("random")
            }
            SpeakingEntryCard(QhIcons.Star, "收藏题", "已收藏的会话题", MaterialTheme.colorScheme.tertiary) {
                onOpenTypes("fav")
            }
            SpeakingEntryCard(QhIcons.Trash, "删除题", "已删除的会话题，可恢复", MaterialTheme.colorScheme.primary) {
                onOpenTypes("deleted")
            }
        }
    }
}

/** 单列入口卡：整卡主入口 + resume 行展示当前进度。 */
@Composable
private fun SpeakingTypeEntryCard(
    icon: Int,
    title: String,
    subtitle: String,
    accent: Color,
    resumeIdx: Int,
    onStartFresh: () -> Unit,
    onResume: () -> Unit
) {
    // The card itself is not clickable. Its two rows each take their own click, so tapping the
    // resume row never triggers a fresh start.
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        border = BorderStroke(1.5.dp, accent.copy(alpha = 0.55f))
    ) {
        Column {
            Row(
                Modifier.fillMaxWidth().clickable(onClick = onStartFresh).padding(20.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                QhIcon(icon, IconSize.Hero)
                Column(Modifier.weight(1f).padding(start = 16.dp)) {
                    Text(title, fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleLarge)
                    Text(subtitle, modifier = Modifier.padding(top = 6.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium)
                }
                Text("›", color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.titleLarge)
            }
            // The index is shown 1-based, so a resumeIdx of 0 appears as question 1.
            if (resumeIdx >= 0) {
                HorizontalDivider(color = MaterialTheme.colorScheme.surfaceVariant)
                Row(
                    Modifier.fillMaxWidth().clickable(onClick = onResume)
                        .padding(horizontal = 20.dp, vertical = 14.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text("继续 · 第 ${resumeIdx + 1} 题", color = accent,
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.titleMedium)
                    Spacer(Modifier.weight(1f))
                    Text("›", color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.titleMedium)
                }
            }
        }
    }
}

/**
 * Unlike the type card, the whole card here is one click target and has no resume row.
 */
@Composable
private fun SpeakingEntryCard(icon: Int, title: String, subtitle: String,
    accent: Color, onClick: () -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        border = BorderStroke(1.5.dp, accent.copy(alpha = 0.55f))
    ) {
        Row(
            Modifier.fillMaxWidth().padding(20.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            QhIcon(icon, IconSize.Hero)
            Column(Modifier.weight(1f).padding(start = 16.dp)) {
                Text(title, fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleLarge)
                Text(subtitle, modifier = Modifier.padding(top = 6.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}

/**
 * Starting a type navigates to a route that carries the type and start index. For example, s02 at
 * index 4 becomes listening_quiz/__type_s02_seq__?idx=4, and a fresh start always passes idx=0.
 */
@Composable
internal fun speakingScreen(nav: NavHostController) = SpeakingScreen(
    onBack = { nav.popBackStack() },
    onOpenTypes = { nav.navigate("speaking_type/$it") },
    onStartType = { type, idx -> nav.navigate("listening_quiz/__type_${type}_seq__?idx=$idx") },
)

/** GMDSS 卡（朗读 / 口述 / 简答）即会话题型页。 */
@Composable
internal fun gmdssScreen(nav: NavHostController) = speakingScreen(nav)
