/*
 * Upserts a favorite row via the DAO, and does nothing while dao is null.
 */
package com.velrerel.quizbank.data

import com.velrerel.quizbank.data.db.Favorite

/** 收藏：写入收藏记录 */
internal suspend fun Progress.toggleStarUpsertTask(favorite: Favorite) {
    dao?.upsertFav(favorite)
}
