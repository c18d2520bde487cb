package com.velrerel.quizbank.data

/** 词形变换：名称（如 复数）+ 形式 */
data class WordForm(val name: String, val value: String)
