/*
 * Builds the body of an activity status card from ActivityApi.SeedStatus: a bold title and a
 * description, both picked from the same status-string mapping, then a quota line only when a
 * total quota exists.
 */
package com.velrerel.quizbank.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.velrerel.quizbank.api.ActivityApi

/** 活动状态卡片内容:状态标题、说明,以及有名额时的剩余名额 */
@Composable
internal fun ColumnScope.SeedStatusContent(status: ActivityApi.SeedStatus) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
        modifier = Modifier.padding(18.dp)) {
        // Any status other than "upcoming" or "active" falls to the else branch and is shown as
        // ended.
        Text(
            text = when (status.status) {
                "upcoming" -> "还没开始"
                "active"   -> "正在进行中"
                else       -> "活动已结束"
            },
            fontSize = 20.sp, fontWeight = FontWeight.Bold,
        )
        Spacer(Modifier.height(6.dp))
        // Only the upcoming text shows startAt, and both upcoming and active insert needDays
        // exactly as received.
        Text(
            text = when (status.status) {
                "upcoming" -> "${status.startAt} 开始，届时登录打卡满 ${status.needDays} 天即可领取"
                "active"   -> "登录打卡满 ${status.needDays} 天，就能领永久会员"
                else       -> "名额已发完或活动已结束，感谢关注"
            },
            color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 14.sp,
        )
        // A total of zero or less hides the quota line, e.g. quotaTotal 0 with quotaLeft 5 shows
        // no quota at all.
        if (status.quotaTotal > 0) {
            Spacer(Modifier.height(8.dp))
            Text("名额 ${status.quotaLeft} / ${status.quotaTotal}",
                color = MaterialTheme.colorScheme.primary, fontSize = 13.sp)
        }
    }
}
