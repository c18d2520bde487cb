/*
 * Fills the in-memory maps and mock list in Progress from the DAO, then sets today's answer count.
 */
package com.velrerel.quizbank.data

/** 启动时把库中数据全部载入内存缓存 */
private class InitLoadAction(private val now: Long) {
    suspend fun run() {
        // Progress.dao must be set, or !! throws; rows sharing a key overwrite earlier ones.
        for (s in Progress.dao!!.allStates()) Progress.states[Progress.key(s.bankId, s.questionId)] = s
        for (w in Progress.dao!!.allWrong()) Progress.wrongs[Progress.key(w.bankId, w.questionId)] = w
        for (f in Progress.dao!!.allFav()) Progress.favs[Progress.key(f.bankId, f.questionId)] = f
        for (p in Progress.dao!!.allProgress()) Progress.progs[Progress.key(p.bankId, p.itemId)] = p
        // Depth is cached per bank only.
        for (d in Progress.dao!!.allDepth()) Progress.depths[d.bankId] = d
        for (m in Progress.dao!!.allMocks()) Progress.mocks.add(m)
        // Counts rows since dayStart(now) and narrows the result to Int.
        Progress.todayCount = Progress.dao!!.countSince(Progress.dayStart(now)).toInt()
    }
}
