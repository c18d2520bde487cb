package com.velrerel.quizbank.ui

import java.util.Comparator

/** Orders pairs by their ascending second value. */
fun <T> weakKnowledgeComparator(): Comparator<Pair<T, Int>> = Comparator { left, right ->
    compareValues(
        /* a = */
        left.second,
        /* b = */
        right.second,
    )
}
