package com.velrerel.quizbank.data

/**
 * An exam paper. [questionIds] is the ordered list of question ids
 * that make up the paper.
 */
data class Paper(
    val paperId: String,
    val paperName: String,
    val questionNum: Int,
    val orderNum: Int,
    val questionIds: List<String>,
)
