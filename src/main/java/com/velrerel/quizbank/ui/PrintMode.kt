/*
 * Pairs each print option's icon and label with the PrintService scope and order it requests, plus
 * a question count.
 */
package com.velrerel.quizbank.ui

import com.velrerel.quizbank.api.PrintService

/** 打印模式 */
enum class PrintMode(val icon: Int, val label: String, val scope: PrintService.Scope, val order: PrintService.Order, val count: Int, val isMock: Boolean = false) {
    WRONG(QhIcons.XCircle, "我的错题", PrintService.Scope.WRONG, PrintService.Order.RANDOM, 0),
    CHAPTER(QhIcons.Pencil, "按章节", PrintService.Scope.CHAPTER, PrintService.Order.CHAPTER, 0),
    FAVORITE(QhIcons.Star, "我的收藏", PrintService.Scope.FAVORITE, PrintService.Order.RANDOM, 0),
    /**
     * MOCK, OFTEN and HOT all request Scope.MOCK and differ only in icon, label and count. isMock
     * is true for MOCK alone.
     */
    MOCK(QhIcons.Scroll, "组卷（真题密卷）", PrintService.Scope.MOCK, PrintService.Order.RANDOM, 160, isMock = true),
    OFTEN(QhIcons.Flame, "常考题", PrintService.Scope.MOCK, PrintService.Order.RANDOM, 50),
    HOT(QhIcons.Zap, "高频题", PrintService.Scope.MOCK, PrintService.Order.RANDOM, 50),
}
