package com.velrerel.quizbank.data

/** 章/节/练习项 */
data class CatItem(
    val itemId: String,
    val itemName: String,
    val itemTitle: String,
    val showType: String,
    val orderNum: Int,
    val questionNum: Int,
    val live: Boolean
)
