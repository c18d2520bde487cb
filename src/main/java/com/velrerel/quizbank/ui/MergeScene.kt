package com.velrerel.quizbank.ui

/**
 * 账号合并确认对话框的场景：手机号 / 微信。
 */
enum class MergeScene { Phone, Wechat }
