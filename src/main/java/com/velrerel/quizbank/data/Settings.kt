/*
 * Holds global reading and playback preferences as Compose snapshot state, so composables that
 * read them recompose on change.
 */
package com.velrerel.quizbank.data

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * 全局阅读偏好。
 */
object Settings {
    var fontScale: Float by mutableStateOf(1.0f)
    var lineScale: Float by mutableStateOf(1.0f)
    var darkMode: Int by mutableStateOf(0)
    var highContrast: Boolean by mutableStateOf(false)
    var themeMode: Int by mutableStateOf(0)
    var vipExpire: Long by mutableStateOf(0L)     // 会员到期时间戳（ms）
    var playSpeed: Float by mutableStateOf(1.0f)
    /**
     * False for the default vipExpire of 0, and true only while the stored expiry is after now.
     */
    fun isVip(): Boolean = vipExpire > System.currentTimeMillis()
}
