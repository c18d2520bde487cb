/*
 * Renders a material-passage question card. MaterialCard wraps the content in a Card, and the
 * ColumnScope extension lays out a fixed label, the passage as tappable words, the translation
 * once answered is true, and then every image found in the same content string. Text sizes are
 * multiplied by scale, so a scale of 1.5 turns the 14sp passage into 21sp.
 */
package com.velrerel.quizbank.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.velrerel.quizbank.data.Question
import com.velrerel.quizbank.data.Rich

/**
 * "材料题卡片"的内容：标题"材料" + 材料文本 + 答后翻译 + 图片。
 * 字号随 scale 缩放。
 */
@Composable
internal fun ColumnScope.MaterialCardContent(
    question: Question,
    scale: Float,
    onWordClick: ((String) -> Unit)?,
    answered: Boolean
) {
    Column(modifier = Modifier.padding(14.dp)) {
        Text(
            "材料",
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.primary,
            fontWeight = FontWeight.SemiBold
        )
        // The passage is shown through Rich.plain, while the images below are pulled from the raw
        // content, so one string feeds both text and pictures. The 21sp line height is 1.5 times
        // the 14sp font, and both are scaled, so that ratio holds at any scale.
        WordText(
            Rich.plain(question.content),
            fontSize = (14f * scale).sp,
            lineHeight = (21f * scale).sp,
            color = MaterialTheme.colorScheme.onSurface,
            modifier = Modifier.padding(top = 8.dp),
            onWordClick = onWordClick
        )
        // 答后才展示材料翻译
        if (answered) {
            // A blank or whitespace-only translation is skipped entirely, so no empty padded line
            // appears even after answering.
            question.translation.takeIf { it.isNotBlank() }?.let { tr ->
                Text(
                    Rich.plain(tr),
                    fontSize = (13f * scale).sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.padding(top = 6.dp)
                )
            }
        }
        val images = Rich.images(question.content)
        for (ref in images) {
            // The spacer comes before each image, which gives an 8dp gap above every picture and
            // adds nothing when the list is empty.
            Spacer(Modifier.height(8.dp))
            QImage(ref)
        }
    }
}

/** 材料题卡片。 */
@Composable
internal fun MaterialCard(question: Question, scale: Float, answered: Boolean, onWordClick: ((String) -> Unit)?) {
    // Card's content lambda has a ColumnScope receiver, which is what lets the extension be called
    // here. The inner Column then adds 14dp of padding. Note that answered and onWordClick are
    // forwarded in swapped order.
    Card(Modifier.fillMaxWidth(), RoundedCornerShape(12.dp), CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)) {
        MaterialCardContent(question, scale, onWordClick, answered)
    }
}
