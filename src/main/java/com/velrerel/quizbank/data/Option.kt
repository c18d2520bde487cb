package com.velrerel.quizbank.data

/**
 * One answer choice; translation is null when the option has none.
 */
data class Option(
    val name: String,
    val text: String,
    val translation: String?,
    /** MD5 of the option's audio; empty if absent. */
    val audioMd5: String = "",
)
