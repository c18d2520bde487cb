/*
 * Sorts wrong-book entries by wrongCount, highest first, through reversed compareValues arguments.
 */
package com.velrerel.quizbank.data

import com.velrerel.quizbank.data.db.WrongBook

/** 按错误次数降序 */
internal class WrongIdsByCountDesc<T> : Comparator<WrongBook> {
    override fun compare(o1: WrongBook, o2: WrongBook): Int =
        compareValues(o2.wrongCount, o1.wrongCount)
}
