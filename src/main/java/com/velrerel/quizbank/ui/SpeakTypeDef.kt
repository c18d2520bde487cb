package com.velrerel.quizbank.ui

// region 说明
private data class SpeakTypeDef(
    val type: String, val name: String, val desc: String, val icon: Int,
)
