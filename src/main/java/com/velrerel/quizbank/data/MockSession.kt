package com.velrerel.quizbank.data

/** Record of a single mock-exam attempt. */
data class MockSession(
    val bankId: String,
    val questionIds: List<String>,
    /** questionId → the user's chosen answer. */
    val chosen: Map<String, String>,
    val startTs: Long,
    val paperId: String = "",
)
