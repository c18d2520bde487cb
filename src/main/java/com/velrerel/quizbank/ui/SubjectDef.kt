package com.velrerel.quizbank.ui

// 科目定义
data class SubjectDef(
    val key: String,
    val name: String,
    val icon: Int,                  // 图标资源 id
    val courses: List<String>,
)
