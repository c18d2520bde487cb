package com.velrerel.quizbank.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.velrerel.quizbank.data.ListeningRepo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// 听说题型名（l01..l05 听力，s01..s03 会话）
private val TYPE_NAMES = linkedMapOf(
    "l01" to "看图", "l02" to "单句", "l03" to "对话", "l04" to "短文", "l05" to "短文小题",
    "s01" to "朗读", "s02" to "口述", "s03" to "简答",
)

/** 底栏「听力」：听力与会话题库概览，按题型列出题数（此页不带导航） */
@Composable
internal fun boardScreen() {
    val ctx = LocalContext.current
    val counts by produceState(emptyList<Pair<String, Int>>()) {
        value = withContext(Dispatchers.IO) {
            val qs = ListeningRepo.load(ctx).questions
            TYPE_NAMES.map { (t, name) -> name to qs.count { it.type == t } }
        }
    }
    Scaffold(topBar = { QhTopBar("听力") }, containerColor = MaterialTheme.colorScheme.background) { pad ->
        LazyColumn(Modifier.fillMaxSize().padding(pad), contentPadding = PaddingValues(14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)) {
            items(counts) { (name, n) ->
                Card(Modifier.fillMaxWidth(), RoundedCornerShape(12.dp),
                    CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)) {
                    Row(Modifier.padding(14.dp)) {
                        Text(name, Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
                        Text("$n 题", color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
            }
        }
    }
}
