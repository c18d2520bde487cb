/*
 * Holds one type's labels, icon, total and chapter list, with equality generated over all six
 * fields.
 */
package com.velrerel.quizbank.ui

data class TypeStat(
    val type: String,
    val name: String,
    val desc: String,
    val icon: Int,
    val total: Int,
    val chapters: List<ChapterCount>,
)
