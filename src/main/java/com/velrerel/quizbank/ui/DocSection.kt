package com.velrerel.quizbank.ui

/** 文档的一节：标题与段落。 */
data class DocSection(val heading: String, val paragraphs: List<String>)
