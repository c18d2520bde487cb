/*
 * Fixed rank tables for the deck and engine departments, each listed from four bars down to zero;
 * only 三副 is marked available.
 */
package com.velrerel.quizbank.ui

object RankData {

    val deck: List<Rank> = listOf(
        Rank("船长", RankDept.DECK, 4),
        Rank("大副", RankDept.DECK, 3),
        Rank("二副", RankDept.DECK, 2),
        Rank("三副", RankDept.DECK, 1, available = true),
        Rank("高级值班水手", RankDept.DECK, 0),
        Rank("值班水手", RankDept.DECK, 0),
    )

    val engine: List<Rank> = listOf(
        Rank("轮机长", RankDept.ENGINE, 4),
        Rank("大管轮", RankDept.ENGINE, 3),
        Rank("二管轮", RankDept.ENGINE, 2),
        Rank("三管轮", RankDept.ENGINE, 1),
        Rank("高级值班机工", RankDept.ENGINE, 0),
        Rank("值班机工", RankDept.ENGINE, 0),
    )

    /** All ranks: deck ranks first, then engine ranks. */
    fun all(): List<Rank> = deck + engine

    /**
     * Rebuilds the combined list on each call and returns the first exact name match, deck before
     * engine, or null when nothing matches.
     */
    fun find(name: String): Rank? = all().firstOrNull { it.name == name }
}
