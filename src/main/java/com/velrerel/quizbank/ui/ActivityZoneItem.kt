/*
 * Builds the activity-zone item from the current team info, seed status and RemoteConfigRepo's
 * notice, followed by a 12 dp spacer.
 */
package com.velrerel.quizbank.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.velrerel.quizbank.api.ActivityApi
import com.velrerel.quizbank.api.RemoteConfigRepo

/**
 * teamInfo and seedStatus are read through .value inside the composable, so writes to them
 * recompose the zone. The notice is fetched again on every composition.
 */
internal fun activityZoneItem(
    onOpenTeam: () -> Unit,
    onOpenSeed: () -> Unit,
    teamInfo: MutableState<ActivityApi.TeamInfo?>,
    seedStatus: MutableState<ActivityApi.SeedStatus?>,
): @Composable LazyItemScope.() -> Unit = {
    ActivityZone(teamInfo.value, seedStatus.value, RemoteConfigRepo.highNoticeOrNull(), onOpenTeam, onOpenSeed)
    Spacer(Modifier.height(12.dp))
}
