package com.velrerel.quizbank.ui

/** 错题本中的一条记录。 */
internal data class WrongItem(val unitIndex: Int, val stem: String, val chosen: String, val answer: String)
