/*
 * Tracks one word's spaced-repetition progress within one book and saves or restores it through
 * toRow and fromRow. answer sends each response to onRemembered or onForgotten, which update
 * state, consecutiveCorrect, intervalDays, easeFactor and nextReviewAt. isDue reads state and
 * nextReviewAt to decide whether the word is shown. A new word climbs the learning steps and
 * becomes REVIEW after LEARNING_TARGET straight correct answers. It then grows its interval by
 * easeFactor until it reaches MASTERED, which no later answer changes.
 */
package com.velrerel.quizbank.data

import com.velrerel.quizbank.data.db.WordProgressRow

/**
 * 一个单词在某本书里的学习进度（可变实体，写数据库用）。
 *
 * 状态机 NEW/LEARNING/REVIEW/MASTERED：
 *  - 掌握阈值用间隔天（复习间隔 ≥ [MASTER_THRESHOLD_DAYS] 天）
 *  - 错了：间隔减半、倍率降、1 天后重来
 *  - 学习重试阶梯 0/10m/1d/3d，连续答对 [LEARNING_TARGET] 次升级复习
 */
class WordProgress(
    val book: String,
    val word: String,
) {
    var state: WordState = WordState.NEW

    /** 学习阶段连续答对次数（答错归零，达 [LEARNING_TARGET] 毕业） */
    var consecutiveCorrect: Int = 0

    /** 复习间隔（天）；毕业瞬间 = 末阶梯 */
    var intervalDays: Double = 0.0

    /** 倍率 */
    var easeFactor: Double = DEFAULT_EASE

    /** 复习答对总次数 */
    var reviewCount: Int = 0

    /** 遗忘次数 */
    var lapses: Int = 0

    /** 下次到期 ms；MASTERED 为 null（建成永不到期） */
    var nextReviewAt: Long? = null

    /** 是否到期可背（MASTERED 永不到期） */
    fun isDue(now: Long): Boolean = when (state) {
        // With no scheduled time, NEW and LEARNING words count as due while REVIEW words do not.
        WordState.NEW, WordState.LEARNING -> nextReviewAt?.let { it <= now } ?: true
        WordState.REVIEW -> nextReviewAt?.let { it <= now } ?: false
        WordState.MASTERED -> false
    }

    /** 认识=true / 不认识=false */
    fun answer(remembered: Boolean, now: Long) {
        if (remembered) onRemembered(now) else onForgotten(now)
    }

    private fun onRemembered(now: Long) {
        when (state) {
            WordState.MASTERED -> return
            WordState.NEW -> {
                state = WordState.LEARNING
                learningCorrect(now)
            }
            WordState.LEARNING -> learningCorrect(now)
            WordState.REVIEW -> reviewCorrect(now)
        }
    }

    private fun onForgotten(now: Long) {
        // This is counted before the state switch, so a miss on a MASTERED word still raises
        // lapses even though nothing else changes.
        lapses += 1
        when (state) {
            WordState.MASTERED -> Unit           // 建成不降级
            WordState.NEW -> {
                consecutiveCorrect = 0
                nextReviewAt = now
            }
            WordState.LEARNING -> {
                consecutiveCorrect = 0
                nextReviewAt = now
            }
            WordState.REVIEW -> {
                consecutiveCorrect = 0
                // Example: a 7.5-day interval halves to 3.75 and rounds to 3.8, and an ease of
                // 2.55 drops to 2.35; the interval never falls under 1 day and the ease never
                // falls under MIN_EASE.
                intervalDays = maxOf(1.0, round1(intervalDays / 2.0))
                easeFactor = maxOf(MIN_EASE, easeFactor - 0.2)
                nextReviewAt = now + DAY_MS
            }
        }
    }

    private fun learningCorrect(now: Long) {
        consecutiveCorrect += 1
        // The index is capped at the last step. Answers 1 to 4 schedule 0, 10, 1440 and 4320
        // minutes out; the fourth reaches LEARNING_TARGET, so intervalDays becomes 4320/1440 = 3.0
        // and REVIEW starts.
        val step = LEARNING_STEPS_MIN[(consecutiveCorrect - 1)
            .coerceAtMost(LEARNING_STEPS_MIN.size - 1)]
        nextReviewAt = now + step * MINUTE_MS
        if (consecutiveCorrect >= LEARNING_TARGET) {
            state = WordState.REVIEW
            intervalDays = step / 1440.0
            reviewCount = 0
        }
    }

    private fun reviewCorrect(now: Long) {
        reviewCount += 1
        // With the default ease and no misses, 3.0 becomes 7.5, then 19.1 at ease 2.55, then 49.7
        // at 2.6, then 131.7 at 2.65, which passes MASTER_THRESHOLD_DAYS and clears nextReviewAt.
        intervalDays = maxOf(1.0, round1(intervalDays * easeFactor))
        easeFactor = minOf(MAX_EASE, easeFactor + 0.05)
        if (intervalDays >= MASTER_THRESHOLD_DAYS) {
            state = WordState.MASTERED
            nextReviewAt = null
        } else {
            nextReviewAt = now + (intervalDays * DAY_MS).toLong()
        }
    }

    fun toRow(): WordProgressRow = WordProgressRow(
        bookId = book, word = word, state = state.name,
        consecutiveCorrect = consecutiveCorrect, intervalDays = intervalDays,
        easeFactor = easeFactor, reviewCount = reviewCount, lapses = lapses,
        nextReviewAt = nextReviewAt,
    )

    fun reset() {
        state = WordState.NEW
        consecutiveCorrect = 0
        intervalDays = 0.0
        easeFactor = DEFAULT_EASE
        reviewCount = 0
        lapses = 0
        nextReviewAt = null
    }

    /**
     * Math.round rounds halves upward, so 3.75 gives 3.8.
     */
    private fun round1(x: Double): Double = Math.round(x * 10.0) / 10.0

    companion object {
        fun fromRow(row: WordProgressRow) = WordProgress(row.bookId, row.word).apply {
            // A stored state name that matches no enum value is read as NEW; the other fields are
            // copied as stored.
            state = WordState.values().firstOrNull { it.name == row.state } ?: WordState.NEW
            consecutiveCorrect = row.consecutiveCorrect
            intervalDays = row.intervalDays
            easeFactor = row.easeFactor
            reviewCount = row.reviewCount
            lapses = row.lapses
            nextReviewAt = row.nextReviewAt
        }
    }
}
