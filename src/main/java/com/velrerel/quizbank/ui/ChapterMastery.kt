package com.velrerel.quizbank.ui

/**
 * 章掌握度。
 *
 * @property navId 导航用的树结点 id。
 * @property total 该章题目总数。
 * @property wrong 该章错题数。
 * @property mastery 掌握度。
 * @property wrongItems 该章错题清单。
 */
internal data class ChapterMastery(
    val navId: String,
    val name: String,
    val total: Int,
    val wrong: Int,
    val mastery: Int,
    val wrongItems: List<WrongItem>
)
