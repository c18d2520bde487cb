/*
 * Deletes a favorite row via the DAO only; favs in memory stay as they are.
 */
package com.velrerel.quizbank.data

/** 取消收藏：删除收藏记录 */
internal suspend fun Progress.toggleStarDeleteTask(bankId: String, qid: String) {
    dao?.deleteFav(bankId, qid)
}
