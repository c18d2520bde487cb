package com.velrerel.quizbank.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.velrerel.quizbank.api.ActivityApi
import com.velrerel.quizbank.api.RemoteConfigRepo

/**
 * 首页活动区：置顶公告（有则显示）+ 活动卡片横排（RemoteConfigRepo.homeActivities）。
 * 搭子/种子两类卡在拿到状态后用实时进度替换说明语；只有 team、seed 两条路由有页面可进。
 */
@Composable
fun ActivityZone(
    team: ActivityApi.TeamInfo?,
    seed: ActivityApi.SeedStatus?,
    notice: HomeNotice?,
    onOpenTeam: () -> Unit,
    onOpenSeed: () -> Unit,
) {
    fun open(route: String) = when (route) {
        "partner", "team", "study_team" -> onOpenTeam()
        "seed", "seed_member" -> onOpenSeed()
        else -> Unit
    }
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        if (notice != null) {
            Card(Modifier.fillMaxWidth().clickable { open(notice.route) }, RoundedCornerShape(12.dp),
                CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer)) {
                Column(Modifier.padding(12.dp)) {
                    Text(notice.title, color = MaterialTheme.colorScheme.onErrorContainer, fontWeight = FontWeight.SemiBold)
                    if (notice.body.isNotBlank()) Text(notice.body, color = MaterialTheme.colorScheme.onErrorContainer,
                        style = MaterialTheme.typography.bodySmall)
                }
            }
        }
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            for (a in RemoteConfigRepo.homeActivities()) {
                val desc = when (a.route) {
                    "partner", "team", "study_team" ->
                        if (team != null && team.inTeam) "${team.teamName} · 本周 ${team.myDaysThisWeek}/${team.targetDays} 天" else a.desc
                    "seed", "seed_member" ->
                        if (seed != null && seed.active) "已打卡 ${seed.loginDays}/${seed.needDays} 天" else a.desc
                    else -> a.desc
                }
                Card(Modifier.width(150.dp).clickable { open(a.route) }, RoundedCornerShape(12.dp),
                    CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)) {
                    Column(Modifier.padding(12.dp)) {
                        QhIcon(a.icon, tint = MaterialTheme.colorScheme.primary)
                        Text(a.title, Modifier.padding(top = 6.dp), fontWeight = FontWeight.SemiBold,
                            style = MaterialTheme.typography.titleSmall, maxLines = 1)
                        Text(desc, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall,
                            maxLines = 2, overflow = TextOverflow.Ellipsis)
                    }
                }
            }
        }
    }
}
