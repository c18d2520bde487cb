package com.velrerel.quizbank.ui

/** 反馈原因：显示文本与提交用代码。 */
internal data class FbReason(val label: String, val code: String)
