package com.velrerel.quizbank.ui

import java.util.Comparator

/** Orders chapters by ascending mastery. */
internal val chapterMasteryComparator: Comparator<ChapterMastery> = Comparator { left, right ->
    compareValues(
        /* a = */
        left.mastery,
        /* b = */
        right.mastery,
    )
}
