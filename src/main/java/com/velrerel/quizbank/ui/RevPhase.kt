package com.velrerel.quizbank.ui

// ── 复习题目流程状态 ──────────────────────────────────────────────────────
enum class RevPhase { QUESTION, REVEALED, FEEDBACK }
