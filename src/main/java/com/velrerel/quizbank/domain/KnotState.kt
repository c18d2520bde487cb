package com.velrerel.quizbank.domain

/** 结城候场状态，对应 judgement.json 中 knot 的键。 */
enum class KnotState { ENTER, SOLVE, CLEAR, STALE }
