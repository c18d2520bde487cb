/*
 * Two rank departments, each carrying a display label and short hint.
 */
package com.velrerel.quizbank.ui

enum class RankDept(val cn: String, val hint: String) {
    DECK("甲板部", "驾驶"),
    ENGINE("轮机部", "机舱"),
}
