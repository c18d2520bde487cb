/*
 * Reports a discussion entry via DiscussRepo, and the caller-owned flag changes only on success.
 */
package com.velrerel.quizbank.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.velrerel.quizbank.api.DiscussItem
import com.velrerel.quizbank.api.DiscussRepo
import com.velrerel.quizbank.data.ToastUtil

/** 提交举报该条讨论，成功后标记已举报并提示。 */
suspend fun reportDiscuss(item: DiscussItem, ctx: Context, reported: MutableState<Boolean>) {
    // A false result leaves the flag unchanged and shows nothing.
    if (DiscussRepo.report(item.id)) {
        reported.value = true
        ToastUtil.show(ctx, "已提交举报，我们会尽快处理")
    }
}
