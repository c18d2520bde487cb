package com.velrerel.quizbank.data

import com.velrerel.quizbank.data.db.WrongBook

/** 前一比较相同时按最近出错时间降序 */
internal class WrongIdsBySourceThenByLastDesc<T>(private val thenByDescending: Comparator<WrongBook>) : Comparator<WrongBook> {
    /**
     * Falls back to updatedAt, newest first, only when thenByDescending returns zero.
     */
    override fun compare(o1: WrongBook, o2: WrongBook): Int =
        thenByDescending.compare(o1, o2).let { if (it != 0) it else compareValues(o2.updatedAt, o1.updatedAt) }
}
