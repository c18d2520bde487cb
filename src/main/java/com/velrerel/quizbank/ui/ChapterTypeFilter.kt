package com.velrerel.quizbank.ui

/**
 * 章节 × 题型筛选。
 *
 * @property chapterId 章节 id
 * @property type 题型名
 * @property mode 刷题模式
 */
internal data class ChapterTypeFilter(
    val chapterId: String,
    val type: String,
    val mode: String,
)
