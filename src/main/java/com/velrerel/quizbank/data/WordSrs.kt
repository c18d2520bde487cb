package com.velrerel.quizbank.data

// ===== 参数 =====

/** 掌握判定：复习间隔 ≥ N 天 算"掌握" */
const val MASTER_THRESHOLD_DAYS = 100.0

/** 倍率：默认 2.5 */
const val DEFAULT_EASE = 2.5

/** 倍率上限 */
const val MAX_EASE = 3.0

/** 倍率下限 */
const val MIN_EASE = 1.3

/** 学习重试阶梯（分钟：0/10m/1d/3d） */
internal val LEARNING_STEPS_MIN = intArrayOf(0, 10, 1440, 4320)

/** 学习需连续答对才毕业为 REVIEW */
const val LEARNING_TARGET = 4

/**
 * DAY_MS equals 86_400_000; WordProgress times its minute and day offsets with these.
 */
internal const val MINUTE_MS = 60_000L
private const val HOUR_MS   = 60 * MINUTE_MS
internal const val DAY_MS    = 24 * HOUR_MS
