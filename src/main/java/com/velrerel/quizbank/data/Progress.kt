package com.velrerel.quizbank.data

// 字号 / 行距档位 → 缩放系数
fun fontScaleValue(level: Int): Float = when (level) {
    0 -> 0.85f
    1 -> 0.95f
    3 -> 1.15f
    4 -> 1.3f
    else -> 1.0f
}

/**
 * Level 1 and any unlisted level fall back to 1.0.
 */
fun lineScaleValue(level: Int): Float = when (level) {
    0 -> 0.9f
    2 -> 1.25f
    3 -> 1.5f
    else -> 1.0f
}
