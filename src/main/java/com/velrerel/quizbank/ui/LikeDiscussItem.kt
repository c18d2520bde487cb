/*
 * Likes a discussion entry via DiscussRepo and updates the shared list state.
 */
package com.velrerel.quizbank.ui

import androidx.compose.runtime.MutableState
import com.velrerel.quizbank.api.DiscussItem
import com.velrerel.quizbank.api.DiscussRepo

/** 点赞该条，成功后本地计数加一。 */
suspend fun likeDiscussItem(cid: Int, items: MutableState<List<DiscussItem>>) {
    if (DiscussRepo.like(cid)) {
        // A new list is assigned so observers recompose, and entries with other ids are kept as
        // they are.
        items.value = items.value.map { if (it.id == cid) it.copy(likeCount = it.likeCount + 1) else it }
    }
}
