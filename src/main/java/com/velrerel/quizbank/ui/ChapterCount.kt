/*
 * Pairs a chapter's id and title with a count, compared by value.
 */
package com.velrerel.quizbank.ui

data class ChapterCount(val id: String, val title: String, val count: Int)
