/*
 * Puts the wrong-book entry with the larger wrongCount first by passing o2 before o1.
 */
package com.velrerel.quizbank.data

import com.velrerel.quizbank.data.db.WrongBook

/** 按错误次数降序 */
internal class WrongIdsBySourceByCountDesc<T> : Comparator<WrongBook> {
    override fun compare(o1: WrongBook, o2: WrongBook): Int =
        compareValues(o2.wrongCount, o1.wrongCount)
}
