@file:JvmName("RemoteConfigRepoKt")

package com.velrerel.quizbank.api

import com.velrerel.quizbank.ui.HomeActivity
import com.velrerel.quizbank.ui.QhIcons

/**
 * Shown only while no non-empty activity list has been received. Its routes match the icon mapping
 * in refresh.
 */
internal val FALLBACK_ACTIVITIES = listOf(
    HomeActivity(
        icon = QhIcons.users,
        title = "学习搭子",
        subtitle = "本周还差 2 天",
        targetRoute = "partner",
    ),
    HomeActivity(
        icon = QhIcons.gift,
        title = "首批种子会员",
        subtitle = "11月15日开启 · 限1000名",
        targetRoute = "seed",
    ),
    HomeActivity(
        icon = QhIcons.edit,
        title = "题库纠错",
        subtitle = "提一个有效纠错，送30天",
        targetRoute = "fix",
    ),
    HomeActivity(
        icon = QhIcons.party,
        title = "邀请好友",
        subtitle = "双方各得7天",
        targetRoute = "invite",
    ),
)
