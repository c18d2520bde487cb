/*
 * Immutable snapshot of one question bank and its course, pairing each navigation list with a map
 * from keys to string lists.
 */
package com.velrerel.quizbank.data

/**
 * Equality, hashing and copy come from the generated data class members.
 */
data class Catalog(
    val bankId: String,
    val bankName: String,
    val courseName: String,
    val top: List<CatItem>,
    val center: List<CatItem>,
    val bottom: List<CatItem>,
    val itemQuestions: Map<String, List<String>>,
    val chapters: List<NavNode>,
    val chapterQuestions: Map<String, List<String>>,
    val knowledge: List<NavNode>,
    val knowledgeQuestions: Map<String, List<String>>,
    val papers: List<Paper>
)
