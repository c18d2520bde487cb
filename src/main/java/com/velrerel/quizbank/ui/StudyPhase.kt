package com.velrerel.quizbank.ui

// ── 答题流程状态 ──────────────────────────────────────────────────────────
enum class StudyPhase { QUESTION, REVEALED, FEEDBACK }
