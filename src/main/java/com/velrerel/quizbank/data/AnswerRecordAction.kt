/*
 * Saves one answered question through a UserDao that may be null.
 */
package com.velrerel.quizbank.data

import com.velrerel.quizbank.data.db.AnswerLog
import com.velrerel.quizbank.data.db.QuestionState
import com.velrerel.quizbank.data.db.UserDao

/** 先写答题日志，再更新题目状态 */
private class AnswerRecordAction(
    private val d: UserDao?, private val bankId: String, private val qid: String, private val itemId: String,
    private val chosen: String, private val graded: Boolean, private val correct: Boolean, private val ts: Long,
    private val st: QuestionState
) {
    suspend fun run() {
        // The row id is 0, and graded and correct are stored as 1/0 flags; a null d skips both
        // writes.
        d?.insertLog(AnswerLog(0, bankId, qid, itemId, chosen, if (graded) 1 else 0, if (correct) 1 else 0, ts))
        d?.upsertState(st)
    }
}
