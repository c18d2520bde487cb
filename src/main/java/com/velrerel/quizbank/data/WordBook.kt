package com.velrerel.quizbank.data

/** 单词库:标题 / 副标题 / 资源文件 / 词数 / 是否 vip */
data class WordBook(val id: String, val title: String, val subtitle: String, val asset: String, val count: Int, val vip: Boolean)
