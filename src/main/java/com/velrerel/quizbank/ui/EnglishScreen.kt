/*
 * Renders a home screen of three equal-height entry cards for listening and speaking, vocabulary,
 * and GMDSS, each forwarding its tap to a callback supplied by the caller. While composing, it
 * loads the listening question bank on the IO dispatcher and counts listening and speaking
 * questions for the first card's subtitle. A letter dialog is shown on top when EnglishLetter
 * reports it has not yet been shown, and closing it records that through EnglishLetter.markShown.
 * BigEntryCard is the shared layout for all three cards, and only the accent colour, icon and
 * texts differ between them.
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.velrerel.quizbank.data.EnglishLetter
import com.velrerel.quizbank.data.LType
import com.velrerel.quizbank.data.ListeningRepo

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 远洋通用英语首页：听力与会话 / 背单词 / GMDSS 三张大卡片。
 * 首次进入时弹出一封英语来信。
 */
@Composable
fun EnglishScreen(
    onOpenListening: () -> Unit,
    onOpenWord: () -> Unit,
    onOpenGmdss: () -> Unit,
) {
    val ctx = LocalContext.current
    // The check runs once, when the screen enters composition, and remember keeps the result after
    // that, so the flag changes only when the dialog button sets it to false.
    var showLetter by remember { mutableStateOf(!EnglishLetter.shown(ctx)) }

    // 预载听力与会话题目数量
    val counts by produceState(0 to 0) {
        // produceState has no keys, so the load runs once per entry into composition. Until it
        // finishes, the initial 0 to 0 is shown, so the subtitle first reads 0 for both counts and
        // then updates.
        value = withContext(Dispatchers.IO) {
            val qs = ListeningRepo.load(ctx).questions
            // A question counts as listening only if its type is one of these five LType values.
            val listen = qs.count { it.type in setOf(LType.PICTURE, LType.SENTENCE, LType.DIALOG, LType.PASSAGE, LType.SUB) }
            // Speaking is counted separately through LType.isSpeaking, so the two counts are
            // independent checks on the same list.
            val speak = qs.count { LType.isSpeaking(it.type) }
            // The pair is (listening, speaking), and the subtitle reads it as counts.first and
            // counts.second.
            listen to speak
        }
    }

    // The Column gives each card weight(1f), so the three cards split the height left after
    // padding and the 16 dp gaps equally.
    Scaffold(
        topBar = { QhTopBar("远洋通用英语") },
        containerColor = MaterialTheme.colorScheme.background,
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // 听力与会话
            BigEntryCard(
                modifier = Modifier.weight(1f),
                icon = QhIcons.Headphones,
                title = "听力与会话",
                subtitle = "听力 ${counts.first} 题 · 会话 ${counts.second} 题",
                desc = "听懂每一句口令，说得出才算真本事",
                color = MaterialTheme.colorScheme.primary,
                onClick = onOpenListening,
            )
            // 背单词
            BigEntryCard(
                modifier = Modifier.weight(1f),
                icon = QhIcons.BookOpen,
                title = "背单词",
                subtitle = "航海高频500词 · 领航精选",
                desc = "艾宾浩斯遗忘曲线 · FSRS 间隔重复算法\n在最易遗忘的临界点提醒你复习",
                color = MaterialTheme.colorScheme.secondary,
                onClick = onOpenWord,
            )
            // GMDSS
            BigEntryCard(
                modifier = Modifier.weight(1f),
                icon = QhIcons.Radio,
                title = "GMDSS学习",
                subtitle = "全球海上遇险与安全系统",
                desc = "136 题 · 朗读 / 口述 / 简答",
                color = MaterialTheme.colorScheme.tertiary,
                onClick = onOpenGmdss,
            )
        }
    }

    if (showLetter) {
        // onDismissRequest does nothing, so tapping outside the dialog or pressing back leaves it
        // open. The confirm button is the only way to close it.
        AlertDialog(
            onDismissRequest = {},
            confirmButton = {
                TextButton(onClick = { EnglishLetter.markShown(ctx); showLetter = false }) {
                    // The button persists the shown flag before it hides the dialog, so the letter
                    // is recorded as read in the same tap.
                    Text("好的，开始学习")
                }
            },
            title = { Text("一封写给海事学员的信") },
            text = { Text(EnglishLetter.paragraphs.joinToString("\n\n")) },
        )
    }
}

/** 首页大卡片：标题黑体 + 题量描述(小字) + 一两行概述。 */
@Composable
private fun BigEntryCard(
    modifier: Modifier = Modifier,
    icon: Int,
    title: String,
    subtitle: String,
    desc: String,
    color: Color,
    onClick: () -> Unit,
) {
    // clickable is applied to the whole card, so a tap anywhere on it calls onClick. The border
    // reuses the accent colour at 55% alpha.
    Card(
        modifier = modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        border = BorderStroke(1.5.dp, color.copy(alpha = 0.55f)),
    ) {
        // fillMaxSize here makes the column take the full weighted height of the card, which the
        // Spacer below needs in order to have room to expand.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(22.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                QhIcon(icon, IconSize.Hero)
                Column(Modifier.padding(start = 16.dp)) {
                    Text(title, fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.headlineMedium)
                    Text(
                        subtitle,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                        modifier = Modifier.padding(top = 4.dp),
                    )
                }
            }
            // The weighted Spacer takes up the leftover height, which pushes the description to
            // the bottom edge of the card whatever the card's height is.
            Spacer(Modifier.weight(1f))
            Text(
                desc,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                lineHeight = 22.sp,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}
