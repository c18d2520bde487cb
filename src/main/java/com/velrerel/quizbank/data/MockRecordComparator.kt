/*
 * Orders mock records so the newest come first.
 */
package com.velrerel.quizbank.data

import com.velrerel.quizbank.data.db.MockRecord

import kotlin.comparisons.compareValues

/** 模考记录按时间降序 */
private class MockRecordComparator : Comparator<MockRecord> {
    /**
     * The arguments are swapped, so timestamp 200 against 100 gives a negative result and 200
     * sorts first.
     */
    override fun compare(o1: MockRecord, o2: MockRecord) = compareValues(o2.timestamp, o1.timestamp)
}
