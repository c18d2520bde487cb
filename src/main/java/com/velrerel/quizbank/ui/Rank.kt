package com.velrerel.quizbank.ui

/** Rank in a department; [bars] is the number of rank bars (master = 4 bars). */
data class Rank(
    val name: String,
    val dept: RankDept,
    val bars: Int,
    val available: Boolean = false,
) {
    /** Certificate level derived from [bars]. */
    val level: String
        get() = when {
            // Three or more bars share the top level; zero or negative bars take the last.
            bars >= 3 -> "管理级"
            bars in 1..2 -> "操作级"
            else -> "支持级"
        }
}
