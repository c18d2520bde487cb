/*
 * Orders question states by wrongCount, highest first, by comparing the second argument against
 * the first.
 */
package com.velrerel.quizbank.data

import com.velrerel.quizbank.data.db.QuestionState

/** 按错次降序 */
internal class WrongAtLeastByCountDesc<T> : Comparator<QuestionState> {
    override fun compare(o1: QuestionState, o2: QuestionState): Int =
        compareValues(o2.wrongCount, o1.wrongCount)
}
