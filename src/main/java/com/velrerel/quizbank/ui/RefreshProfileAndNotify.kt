/*
 * Refreshes the profile via ProfileRepo, then shows a toast.
 */
package com.velrerel.quizbank.ui

import android.content.Context
import com.velrerel.quizbank.api.ProfileRepo
import com.velrerel.quizbank.data.ToastUtil

/** 绑定手机号后刷新资料，并提示重新发送；刷新失败也照常提示。 */
suspend fun refreshProfileAndNotify(ctx: Context) {
    // runCatching discards any exception, so execution still reaches the toast.
    runCatching { ProfileRepo.refresh() }
    ToastUtil.show(ctx, "已绑定手机号，再点一次「发送」即可发布")
}
