/*
 * Shows Android Toasts through one shared instance, cancelling the previous one first so messages
 * replace rather than queue.
 */
package com.velrerel.quizbank.data

import android.content.Context
import android.widget.Toast

/** 全局单例 Toast,新的会取消上一个。 */
object ToastUtil {
    @Volatile private var toast: Toast? = null
    fun show(ctx: Context, msg: String, isLong: Boolean = false) {
        toast?.cancel()
        // Application context keeps the static Toast from holding an Activity alive.
        toast = Toast.makeText(ctx.applicationContext, msg,
            if (isLong) Toast.LENGTH_LONG else Toast.LENGTH_SHORT)
        toast?.show()
    }
}
