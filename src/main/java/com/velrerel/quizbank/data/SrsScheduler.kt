/*
 * Keeps each word's progress for one book in memory, filled once by load from the dao, then
 * queried for due, new and learning words and written back through the dao. Queries made before
 * load see an empty map. clear does not reset the loaded flag, so a later load for another book
 * returns without reading anything.
 */
package com.velrerel.quizbank.data

import android.content.Context
import com.velrerel.quizbank.data.db.UserDao

/**
 * SRS 调度器: 管理 NEW / LEARNING / REVIEW 词的出队、学后入列。
 *
 * 内存索引 Map<word, WordProgress>, 首次装载时从 dao 读取。
 */
class SrsScheduler(private val dao: UserDao) {

    /**
     * Insertion order follows the words list passed to load, and newWords relies on that order.
     */
    private val progress = LinkedHashMap<String, WordProgress>()
    @Volatile private var loaded = false

    /** 一次性装载该书所有词的进度；已装载则直接返回。 */
    suspend fun load(ctx: Context, book: String, words: List<String>) {
        if (loaded) return
        // Words without a stored row get a fresh WordProgress, and stored rows for words not in
        // the list are ignored.
        val rows = dao.wordProgressByBook(book).associateBy { it.word }
        for (w in words) {
            val row = rows[w]
            progress[w] = row?.let { WordProgress.fromRow(it) } ?: WordProgress(book, w)
        }
        loaded = true
    }

    val isLoaded: Boolean get() = loaded

    fun progressOf(word: String): WordProgress? = progress[word]

    /** 取所有应在当前时刻 due 的词 (REVIEW + LEARNING). */
    fun dueReviews(now: Long): List<WordProgress> =
        progress.values
            .filter { (it.state == WordState.LEARNING || it.state == WordState.REVIEW) && it.isDue(now) }

    /**
     * A subset of dueReviews: it keeps only the due words in LEARNING and drops those in REVIEW.
     */
    fun dueLearning(now: Long): List<WordProgress> =
        progress.values.filter { it.state == WordState.LEARNING && it.isDue(now) }

    /** 按装载顺序取 N 个 NEW 词 */
    fun newWords(limit: Int): List<WordProgress> {
        val out = ArrayList<WordProgress>()
        for (p in progress.values) {
            if (p.state == WordState.NEW) {
                // The size check runs before adding, so a limit of 0 or less returns no word.
                if (out.size >= limit) break
                out += p
            }
        }
        return out
    }

    fun inProgress(): List<WordProgress> = progress.values.filter { it.state == WordState.LEARNING }

    fun stats(): SrsStats {
        var nw = 0; var lr = 0; var rv = 0; var mw = 0
        for (p in progress.values) when (p.state) {
            WordState.NEW -> nw++
            WordState.LEARNING -> lr++
            WordState.REVIEW -> rv++
            WordState.MASTERED -> mw++
        }
        // The first argument counts every loaded word, whatever its state.
        return SrsStats(progress.size, nw, lr, rv, mw)
    }

    /** 写一个词的最新进度到 Room. 批量保存见 [saveAll]. */
    suspend fun save(p: WordProgress) {
        dao.upsertWordProgress(p.toRow())
    }

    /** 逐个写回内存中所有词的进度 */
    suspend fun saveAll() { for (p in progress.values) dao.upsertWordProgress(p.toRow()) }

    /** 重置内存中所有进度并清空库中的进度 */
    suspend fun clear() {
        // Entries are reset in place, so the words stay in the map, and then the stored rows are
        // deleted.
        for (p in progress.values) p.reset()
        dao.clearWordProgress()
    }
}
