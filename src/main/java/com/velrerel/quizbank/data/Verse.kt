package com.velrerel.quizbank.data

/** 一句英文 + 中文释义 */
data class Verse(val en: String, val cn: String)
