/*
 * Upserts a mock record through Progress.dao without adding it to the mocks list.
 */
package com.velrerel.quizbank.data

import com.velrerel.quizbank.data.db.MockRecord

/** 保存 / 覆盖一条模拟考试记录 */
internal suspend fun Progress.saveMockRecordTask(record: MockRecord) {
    dao?.upsertMockRecord(record)
}
