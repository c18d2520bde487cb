/*
 * Upserts a progress row via the DAO; the progs map is left unchanged.
 */
package com.velrerel.quizbank.data

import com.velrerel.quizbank.data.db.ProgressRow

/** 更新做题断点（upsert 进度行） */
internal suspend fun Progress.setLastTask(row: ProgressRow) {
    dao?.upsertProgress(row)
}
