package com.velrerel.quizbank.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController

/** 听力与会话入口：图标、标题、说明、去往的路由。 */
private data class HubEntry(val icon: Int, val title: String, val desc: String, val route: String)

private val LISTENING_ENTRIES = listOf(
    HubEntry(QhIcons.Headphones, "听力学习", "按章节练单句、对话、短文", "listening_tree/listening"),
    HubEntry(QhIcons.Messages, "会话学习", "按章节练朗读、口述、简答", "listening_tree/speaking"),
    HubEntry(QhIcons.Mic, "会话题型", "朗读 / 口述 / 简答，可接着上次练", "speaking"),
    HubEntry(QhIcons.Star, "黄金会话题", "全部会话题顺序练习", "golden"),
    HubEntry(QhIcons.Target, "单句专项", "全部单句题", "listening_self/listening.jsonz/l02"),
    HubEntry(QhIcons.Target, "对话专项", "全部对话题", "listening_self/listening.jsonz/l03"),
    HubEntry(QhIcons.Target, "短文专项", "全部短文题", "listening_self/listening.jsonz/l04"),
    HubEntry(QhIcons.Timer, "模拟测试", "听力卷 / 会话卷 · 60 分钟", "mock"),
    HubEntry(QhIcons.Chart, "模考记录", "历次听力与会话模拟测试成绩", "listening_mock_history"),
    HubEntry(QhIcons.Radio, "会话随身听", "后台连续播放音频", "walkman"),
)

/** 听力与会话首页：每个入口一张卡片。 */
@Composable
fun ListeningScreen(onBack: () -> Unit, onOpen: (route: String) -> Unit) {
    Scaffold(topBar = { QuizTopBar("听力与会话", onBack = onBack) }, containerColor = MaterialTheme.colorScheme.background) { pad ->
        Column(
            Modifier.fillMaxSize().padding(pad).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            LISTENING_ENTRIES.forEach { (icon, title, desc, route) ->
                Card(
                    Modifier.fillMaxWidth().clickable { onOpen(route) }, shape = RoundedCornerShape(12.dp),
                    colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
                ) {
                    Row(Modifier.fillMaxWidth().padding(18.dp), verticalAlignment = Alignment.CenterVertically) {
                        QhIcon(icon, IconSize.Large, MaterialTheme.colorScheme.primary)
                        Column(Modifier.weight(1f).padding(start = 14.dp)) {
                            Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                            Text(desc, color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodyMedium)
                        }
                        Text("›", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.titleLarge)
                    }
                }
            }
        }
    }
}

@Composable
internal fun listeningScreen(nav: NavHostController) =
    ListeningScreen(onBack = { nav.popBackStack() }, onOpen = { nav.navigate(it) })
