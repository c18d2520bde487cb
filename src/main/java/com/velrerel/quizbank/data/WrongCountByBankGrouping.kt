/*
 * Adapts wrong-book entries into a Grouping keyed by bankId; eachCount then counts every entry,
 * whatever its status.
 */
package com.velrerel.quizbank.data

import com.velrerel.quizbank.data.db.WrongBook

/** 每套题库的错题数量 */
internal class WrongCountByBankGrouping(private val iterable: Iterable<WrongBook>) : Grouping<WrongBook, String> {
    override fun sourceIterator(): Iterator<WrongBook> = iterable.iterator()
    override fun keyOf(element: WrongBook): String = element.bankId
}
