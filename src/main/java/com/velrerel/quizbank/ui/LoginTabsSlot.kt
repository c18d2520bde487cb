/*
 * Draws two tabs bound to one shared LoginTab state. Each tab is selected when the state equals
 * its value, and a click writes that value into the caller's state.
 */
package com.velrerel.quizbank.ui

import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// 登录方式切换：验证码 / 密码
@Composable
internal fun LoginTabsSlot(tab: MutableState<LoginTab>) {
    Tab(
        selected = tab.value == LoginTab.CODE,
        onClick = { tab.value = LoginTab.CODE },
        text = { Text("验证码登录") },
    )
    Tab(
        selected = tab.value == LoginTab.PWD,
        onClick = { tab.value = LoginTab.PWD },
        text = { Text("密码登录") },
    )
}
