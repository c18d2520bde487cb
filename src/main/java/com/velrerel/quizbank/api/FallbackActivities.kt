/*
 * A fixed list of four home activity entries that RemoteConfigRepo.homeActivities returns while no
 * activities have been pulled from the server; each route value is also a key that the remote icon
 * mapping recognises.
 */
package com.velrerel.quizbank.api

import com.velrerel.quizbank.ui.HomeActivity
import com.velrerel.quizbank.ui.QhIcons

internal val FALLBACK_ACTIVITIES = listOf(
    HomeActivity(
        icon = QhIcons.Users,
        title = "学习搭子",
        desc = "本周还差 2 天",
        route = "partner",
    ),
    HomeActivity(
        icon = QhIcons.Gift,
        title = "首批种子会员",
        desc = "11月15日开启 · 限1000名",
        route = "seed",
    ),
    HomeActivity(
        icon = QhIcons.Edit,
        title = "题库纠错",
        desc = "提一个有效纠错，送30天",
        route = "fix",
    ),
    HomeActivity(
        icon = QhIcons.Party,
        title = "邀请好友",
        desc = "双方各得7天",
        route = "invite",
    ),
)
