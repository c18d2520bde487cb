package com.velrerel.quizbank.data

import com.velrerel.quizbank.data.db.WrongBook

/** 前一比较相同时按最近出错时间降序 */
internal class WrongIdsThenByLastDesc<T>(private val thenByDescending: Comparator<WrongBook>) : Comparator<WrongBook> {
    /**
     * Used only when the first comparator ties; then larger updatedAt first.
     */
    override fun compare(o1: WrongBook, o2: WrongBook): Int =
        thenByDescending.compare(o1, o2).let { if (it != 0) it else compareValues(o2.updatedAt, o1.updatedAt) }
}
