/*
 * Pairs a listening question with a Double score.
 */
package com.velrerel.quizbank.ui

import com.velrerel.quizbank.data.ListeningQuestion

data class MockItem(val q: ListeningQuestion, val score: Double)
