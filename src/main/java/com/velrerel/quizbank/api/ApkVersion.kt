package com.velrerel.quizbank.api

/** APK 版本信息 */
data class ApkVersion(
    val versionCode: Int,
    val versionName: String,
    val url: String,
    val size: Long,
    val sha256: String,
    val notes: String,
)
