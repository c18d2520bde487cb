package com.velrerel.quizbank.ui

// ── 排序模式 ──────────────────────────────────────────────────────────────
enum class SortMode { ALPHA, FREQ }
