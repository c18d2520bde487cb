package com.velrerel.quizbank.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

private fun resourcesCardClick(onOpenResources: () -> Unit): () -> Unit = { onOpenResources() }

@Composable
internal fun LazyItemScope.MineScreenResourcesItem(onOpenResources: () -> Unit) {
    // The whole card is the tap target. fillMaxWidth comes before clickable, so the full row width
    // responds to taps.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = resourcesCardClick(onOpenResources)),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        content = resourcesCardContent(),
    )
}
