package com.velrerel.quizbank.data

/** 组合题的一个小问 */
data class SubQuestion(val itemId: String, val ask: String, val askTranslation: String,
                       val options: List<Option>, val answerKey: String, val englishWords: String,
                       val resolve: String, val answerAnalysis: String)
