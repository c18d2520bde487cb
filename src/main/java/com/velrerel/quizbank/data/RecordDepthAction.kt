/*
 * Upserts one depth record through Progress.dao, and does nothing when dao is null.
 */
package com.velrerel.quizbank.data

import com.velrerel.quizbank.data.db.DepthRecord

private class RecordDepthAction(private val rec: DepthRecord) {
    suspend fun run() { Progress.dao?.upsertDepth(rec) }
}
