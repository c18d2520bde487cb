package com.velrerel.quizbank.ui

// ── 复习题型 ──────────────────────────────────────────────────────────────
enum class RevType { RECALL, SELECT_CN, SELECT_EN, LISTEN_SELECT }
