/*
 * Renders the explanation card shown after a question is answered. ResolveCard wraps a Material
 * card around ResolveCardContent, which lays out a result row and then the optional sections,
 * using StepBlock for titled text with images. Any section whose text is blank is skipped, so an
 * answer with no explanations shows just the result row.
 */
package com.velrerel.quizbank.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.velrerel.quizbank.data.Rich
import com.velrerel.quizbank.ui.theme.QuizColors

/**
 * Runs inside the Card's ColumnScope lambda: the Card supplies shape and colour, and this adds the
 * 14dp inner padding and the stacked sections.
 */
@Composable
private fun ColumnScope.ResolveCardContent(resolve: String, scale: Float, lineScale: Float, analysis: String, words: String, chosen: String?, answer: String) {
    Column(Modifier.padding(14.dp)) {
        // 结果行：答错时先展示我的答案，再展示正确答案
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The user's answer appears only when it is non-blank and differs from the answer by
            // exact string match. For example, chosen "B" with answer "B" shows only the 正确答案
            // pair.
            if (!chosen.isNullOrBlank() && chosen != answer) {
                Text("我的答案", style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
                Spacer(Modifier.width(8.dp))
                Text(chosen, style = MaterialTheme.typography.titleMedium,
                    color = QuizColors.wrong, fontWeight = FontWeight.Bold)
                Spacer(Modifier.width(16.dp))
            }
            Text("正确答案", style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
            Spacer(Modifier.width(8.dp))
            Text(answer, style = MaterialTheme.typography.titleMedium,
                color = QuizColors.right, fontWeight = FontWeight.Bold)
        }
        // The divider belongs to the resolve section, so it appears only when resolve has text;
        // the later sections use top padding instead.
        if (resolve.isNotBlank()) {
            HorizontalDivider(Modifier.padding(vertical = 10.dp))
            StepBlock("解析", resolve, scale, lineScale)
        }
        if (analysis.isNotBlank()) StepBlock("答案解析", analysis, scale, lineScale, Modifier.padding(top = 10.dp))
        if (words.isNotBlank()) {
            Text("生词", style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(top = 10.dp))
            // Unlike StepBlock, this scales only the font size, keeps the theme's line height and
            // shows no images.
            Text(Rich.plain(words), style = MaterialTheme.typography.bodyMedium, fontSize = (14 * scale).sp,
                modifier = Modifier.padding(top = 4.dp))
        }
    }
}

/** 解析卡：结果行、解析、答案解析、生词。 */
@Composable
internal fun ResolveCard(chosen: String?, answer: String, resolve: String, analysis: String, words: String, scale: Float, lscale: Float) {
    Card(Modifier.fillMaxWidth(), RoundedCornerShape(12.dp), CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)) {
        ResolveCardContent(resolve, scale, lscale, analysis, words, chosen, answer)
    }
}

/** 一段带小标题的解析文字（含图），字号随 scale、行高再乘 lineScale。 */
@Composable
internal fun StepBlock(title: String, text: String, scale: Float, lineScale: Float, modifier: Modifier = Modifier) {
    Column(modifier) {
        Text(title, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        // With scale 1.2 and lineScale 1.5, the text is 14×1.2 = 16.8sp on lines of 21×1.2×1.5 =
        // 37.8sp.
        Text(Rich.plain(text), style = MaterialTheme.typography.bodyMedium, fontSize = (14 * scale).sp,
            lineHeight = (21 * scale * lineScale).sp, modifier = Modifier.padding(top = 4.dp))
        // Each image that Rich.images returns for the same text is drawn below it at full width,
        // in the returned order.
        Rich.images(text).forEach { QImage(it, Modifier.fillMaxWidth().padding(top = 6.dp)) }
    }
}
