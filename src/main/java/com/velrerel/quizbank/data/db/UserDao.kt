/*
 * Room DAO for the user-side tables: per-question state, answer log, favorites, wrong book,
 * calibration depth, progress, vocabulary progress and mock records. Every method is suspend, so
 * callers must run it from a coroutine. Most writes use REPLACE, which overwrites a row with the
 * same primary key. Each clear method empties its whole table.
 */
package com.velrerel.quizbank.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface UserDao {
    // ===== question_state =====
    @Query("SELECT * FROM question_state") suspend fun allStates(): List<QuestionState>
    /**
     * REPLACE overwrites an existing bankId and questionId pair as a whole, so counters such as
     * attemptCount must already be updated in the object passed in.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun upsertState(s: QuestionState)
    @Query("DELETE FROM question_state") suspend fun clearStates()

    // ===== answer_log =====
    @Query("SELECT * FROM answer_log ORDER BY answeredAt DESC") suspend fun allLogs(): List<AnswerLog>
    /**
     * Uses the default conflict strategy, which aborts and throws on a key clash.
     */
    @Insert suspend fun insertLog(log: AnswerLog)
    @Query("DELETE FROM answer_log") suspend fun clearLogs()
    /**
     * The bound is inclusive, and since must use the same time unit as the stored answeredAt values.
     */
    @Query("SELECT COUNT(*) FROM answer_log WHERE answeredAt >= :since") suspend fun countSince(since: Long): Int
    /**
     * Uses the same inclusive bound and time unit as countSince, and returns rows newest first.
     */
    @Query("SELECT * FROM answer_log WHERE answeredAt >= :since ORDER BY answeredAt DESC")
    suspend fun logsSince(since: Long): List<AnswerLog>

    // ===== favorites =====
    @Query("SELECT * FROM favorite ORDER BY createdAt DESC") suspend fun allFav(): List<Favorite>
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun upsertFav(f: Favorite)
    /**
     * A pair with no matching row deletes nothing and does not fail.
     */
    @Query("DELETE FROM favorite WHERE bankId = :bankId AND questionId = :qid")
    suspend fun deleteFav(bankId: String, qid: String)
    @Query("DELETE FROM favorite") suspend fun clearFav()

    // ===== wrong_book =====
    @Query("SELECT * FROM wrong_book ORDER BY updatedAt DESC") suspend fun allWrong(): List<WrongBook>
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun upsertWrong(w: WrongBook)
    @Query("DELETE FROM wrong_book WHERE bankId = :bankId AND questionId = :qid")
    suspend fun deleteWrong(bankId: String, qid: String)
    /**
     * Changes only status on an existing row. A missing pair updates nothing and creates no row.
     */
    @Query("UPDATE wrong_book SET status = :status WHERE bankId = :bankId AND questionId = :qid")
    suspend fun setWrongStatus(bankId: String, qid: String, status: Int)
    @Query("DELETE FROM wrong_book") suspend fun clearWrong()

    // ===== calibration_depth =====
    @Query("SELECT * FROM calibration_depth") suspend fun allDepth(): List<DepthRecord>
    /**
     * Replaces any row that has the same primary key.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun upsertDepth(d: DepthRecord)

    // ===== progress =====
    @Query("SELECT * FROM progress") suspend fun allProgress(): List<ProgressRow>
    /**
     * Overwrites the row for the same bankId and itemId pair.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun upsertProgress(p: ProgressRow)
    @Query("DELETE FROM progress") suspend fun clearProgress()

    // ===== vocab_progress =====
    @Query("SELECT * FROM vocab_progress WHERE bookId = :book")
    suspend fun wordProgressByBook(book: String): List<WordProgressRow>
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun upsertWordProgress(row: WordProgressRow)
    @Query("DELETE FROM vocab_progress") suspend fun clearWordProgress()

    // ===== mock_records =====
    @Query("SELECT * FROM mock_records ORDER BY timestamp DESC") suspend fun allMocks(): List<MockRecord>
    /**
     * Returns one bank's records newest first; the filter and order match the bankId, timestamp
     * index.
     */
    @Query("SELECT * FROM mock_records WHERE bankId = :bankId ORDER BY timestamp DESC")
    suspend fun mockRecords(bankId: String): List<MockRecord>
    /**
     * Despite the name, this is a plain insert. Since id 0 makes Room generate a new key, each
     * call adds another row.
     */
    @Insert suspend fun upsertMockRecord(r: MockRecord)
}
