/*
 * Writes a wrong-book status straight to the DAO; the wrongs map stays untouched.
 */
package com.velrerel.quizbank.data

/** 设置错题状态 */
internal suspend fun Progress.setWrongStatusTask(bankId: String, qid: String, status: Int) {
    dao?.setWrongStatus(bankId, qid, status)
}
