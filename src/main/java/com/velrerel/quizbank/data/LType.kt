/*
 * String codes for the listening and speaking question types, with sets that classify a code as
 * graded or speaking.
 */
package com.velrerel.quizbank.data

/**
 * 听说练习题型常量：l01..l05 为听力类，s01..s03 为口语类。
 */
object LType {
    const val PICTURE      = "l01"
    const val SENTENCE     = "l02"
    const val DIALOG       = "l03"
    const val PASSAGE      = "l04"
    const val SUB          = "l05"
    const val SPEAK_PASSAGE = "s01"
    const val SPEAK_QA     = "s02"
    const val SPEAK_TOPIC  = "s03"

    /**
     * These are getters, so each access builds a new set; PASSAGE belongs to neither set.
     */
    val graded get() = setOf(PICTURE, SENTENCE, DIALOG, SUB)   // 判分的题型
    val speaking get() = setOf(SPEAK_PASSAGE, SPEAK_QA, SPEAK_TOPIC) // 口语题型

    fun isGraded(t: String) = t in graded
    fun isSpeaking(t: String) = t in speaking
}
