/*
 * Orders favorites with the newest createdAt first by swapping the arguments to compareValues.
 */
package com.velrerel.quizbank.data

import com.velrerel.quizbank.data.db.Favorite

/** 收藏按收藏时间倒序排列 */
internal class StarIdsByCreatedDesc<T> : Comparator<Favorite> {
    override fun compare(o1: Favorite, o2: Favorite): Int = compareValues(o2.createdAt, o1.createdAt)
}
