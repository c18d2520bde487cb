/*
 * Renders a full-width clickable card in a lazy list that invites the user to view a benefits
 * card. A tap anywhere on it calls onOpenVip. The item holds no state, so its texts are fixed and
 * only the callback varies between instances.
 */
package com.velrerel.quizbank.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class MineVipCardItem(
    private val onOpenVip: () -> Unit
) {
    @Composable
    fun LazyItemScope.invoke() {
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onOpenVip),
            shape = RoundedCornerShape(12.dp),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 18.dp, vertical = 16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("福利卡", fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                    // The weighted Spacer takes all the leftover row width, which pushes the gray
                    // hint to the right edge while the title stays at the left.
                    Spacer(modifier = Modifier.weight(1f))
                    Text("手动点击查看", fontSize = 12.sp, color = Color.Gray)
                }
                // This primary-colored, semibold line stands out from the gray hint above it and
                // the gray footer below it.
                Text(
                    "点击查看最新福利卡",
                    fontSize = 13.sp,
                    color = MaterialTheme.colorScheme.primary,
                    fontWeight = FontWeight.SemiBold
                )
                Text(
                    "束友福利",
                    fontSize = 12.sp,
                    color = Color.Gray
                )
            }
        }
    }
}
