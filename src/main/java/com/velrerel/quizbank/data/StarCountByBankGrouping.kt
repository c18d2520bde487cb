/*
 * Adapts favorites into a Kotlin Grouping keyed by bankId, so eachCount gives the number of stars
 * per bank.
 */
package com.velrerel.quizbank.data

import com.velrerel.quizbank.data.db.Favorite

/** 按题库分组统计收藏题数 */
internal class StarCountByBankGrouping(private val iterable: Iterable<Favorite>) : Grouping<Favorite, String> {
    override fun sourceIterator(): Iterator<Favorite> = iterable.iterator()
    override fun keyOf(element: Favorite): String = element.bankId
}
