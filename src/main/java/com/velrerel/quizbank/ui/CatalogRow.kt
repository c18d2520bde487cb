package com.velrerel.quizbank.ui

/** 列表中的一行：标题、题数、层级深度、来源和 id。 */
internal data class CatalogRow(
    val title: String,
    val count: Int,
    val depth: Int,
    val src: String,
    val id: String,
)
