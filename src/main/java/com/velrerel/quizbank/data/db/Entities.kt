/*
 * Grades a chosen key against an answer key, ignoring case and surrounding whitespace.
 */
package com.velrerel.quizbank.data.db

/**
 * 判分：答案归一化（不区分大小写、去首尾空白）后与已选键比较；答案键为空时不判分。
 */
fun judge(answerKey: String, chosen: String): Grade {
    val ans = answerKey.trim().uppercase()
    if (ans.isEmpty()) return Grade.UNGRADED
    // For example, key " b" and choice "B " both become "B", giving CORRECT.
    return if (ans == chosen.trim().uppercase()) Grade.CORRECT else Grade.WRONG
}
