package com.velrerel.quizbank.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.velrerel.quizbank.currentEntry
import com.velrerel.quizbank.data.Progress
import com.velrerel.quizbank.data.db.MockRecord
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** 路由 mockhistory/{bankId}：本题库历次模拟考试，点一条看详情，可回看答卷。 */
@Composable
internal fun mockHistoryScreen(nav: NavHostController) {
    val bankId = currentEntry().arguments?.getString("bankId").orEmpty()
    MockHistoryScreen(bankId, onBack = { nav.popBackStack() }, onReplay = { nav.navigate("quiz/$bankId/mock/record/${it.timestamp}") })
}

@Composable
fun MockHistoryScreen(bankId: String, onBack: () -> Unit, onReplay: (MockRecord) -> Unit) {
    val records = remember(bankId) { Progress.mockRecords(bankId).sortedByDescending { it.timestamp } }
    val detail = remember { mutableStateOf<MockRecord?>(null) }
    Scaffold(topBar = { QuizTopBar("考试记录", "共 ${records.size} 次", onBack) }, containerColor = MaterialTheme.colorScheme.background) { pad ->
        if (records.isEmpty()) Box(Modifier.fillMaxSize().padding(pad), contentAlignment = Alignment.Center) {
            Text("还没有模拟考试记录", color = MaterialTheme.colorScheme.onSurfaceVariant)
        } else LazyColumn(Modifier.fillMaxSize().padding(pad), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            items(records.size, key = MockHistoryItemsKey({ it.timestamp }, records), contentType = MockHistoryItemsContentType(MockHistoryItemsNoContentType, records)) { i ->
                with(MockHistoryItemContent(records, detail)) { Content(i) }
            }
        }
    }
    detail.value?.let { r ->
        AlertDialog(
            onDismissRequest = { detail.value = null },
            confirmButton = { TextButton(onClick = { detail.value = null; onReplay(r) }) { Text("回看答卷") } },
            dismissButton = { TextButton(onClick = { detail.value = null }) { Text("关闭") } },
            title = { Text("${r.paperName} · ${r.judgeMain}") },
            text = {
                Text("得分 ${r.score.toInt()} / ${r.fullScore.toInt()} · 正确率 ${r.rate}%\n用时 ${fmtMs(r.elapsedMs)} · 错 ${r.wrongCount} · 未答 ${r.unanswered} · 共 ${r.totalCount} 题\n${r.judgeSub}")
            },
        )
    }
}

/** 一条考试记录：试卷名与判词、时间用时、得分。 */
@Composable
internal fun MockHistoryItem(r: MockRecord, onClick: () -> Unit) {
    Card(Modifier.fillMaxWidth().clickable(onClick = onClick), RoundedCornerShape(12.dp), CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)) {
        Row(Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("${r.paperName} · ${r.judgeMain}", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                Text("${SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date(r.timestamp))} · 用时 ${fmtMs(r.elapsedMs)} · 未答 ${r.unanswered}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
            Text("${r.score.toInt()} / ${r.fullScore.toInt()}", color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
        }
    }
}
