/*
 * Word book contract: synchronous listing, suspending add, removal keyed by word.
 */
package com.velrerel.quizbank.api

interface WordBookRepo {
    fun words(): List<WordEntry>
    suspend fun add(entry: WordEntry)
    suspend fun remove(word: String)
}
