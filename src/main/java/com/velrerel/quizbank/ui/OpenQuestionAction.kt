/*
 * Builds a click callback that passes the hit's bankId, then its questionId, to onOpenQuestion.
 */
package com.velrerel.quizbank.ui

import com.velrerel.quizbank.data.SearchHit

internal fun openQuestionAction(
    onOpenQuestion: (String, String) -> Unit,
    hit: SearchHit,
): () -> Unit = {
    onOpenQuestion(hit.bankId, hit.questionId)
}
