/*
 * Compares pairs by their Int second value.
 */
package com.velrerel.quizbank.data

import kotlin.Pair
import kotlin.comparisons.compareValues

/** Pair 按 second 降序 */
private class AnnualReportComparator : Comparator<Pair<*, Int>> {
    /**
     * The arguments are swapped, so (a,5) against (b,3) gives a negative result and 5 sorts first.
     */
    override fun compare(o1: Pair<*, Int>, o2: Pair<*, Int>) = compareValues(o2.second, o1.second)
}
