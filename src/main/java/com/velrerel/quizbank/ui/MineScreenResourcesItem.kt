/*
 * Builds the resources-pack entry card for a lazy list, a full-width rounded card whose whole
 * surface forwards taps to onOpenResources. The click lambda and the card body come from small
 * private builders, so the composable itself only wires modifiers, shape and colors.
 */
package com.velrerel.quizbank.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Wraps the callback in a fresh lambda that just calls it.
 */
private fun resourcesCardClick(onOpenResources: () -> Unit): () -> Unit = { onOpenResources() }

// 资源包入口卡片的内容：标题 + 说明
private fun resourcesCardContent(): @Composable ColumnScope.() -> Unit = {
    Column(Modifier.padding(14.dp)) {
        Text("资源包", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
        // Secondary text uses onSurfaceVariant and a smaller label style so it reads as the
        // description under the title.
        Text("听力音频、图片等离线资源的下载与更新", color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall)
    }
}

@Composable
internal fun LazyItemScope.MineScreenResourcesItem(onOpenResources: () -> Unit) {
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = resourcesCardClick(onOpenResources)),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        content = resourcesCardContent(),
    )
}
