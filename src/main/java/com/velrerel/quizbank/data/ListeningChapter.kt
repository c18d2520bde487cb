package com.velrerel.quizbank.data

/** 听说章节（count=该章题量）。 */
data class ListeningChapter(val id: String, val title: String, val count: Int, val parent: String?)
