/*
 * Reacts to the system broadcast sent when this app's own package has been replaced. It clears the
 * APK cache through ApkUpdater, then posts a notification that opens MainActivity. Each of the two
 * steps runs inside runCatching, so a failure in one neither stops the other nor crashes the
 * receiver.
 */
package com.velrerel.quizbank

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import com.velrerel.quizbank.data.ApkUpdater

/** Listens for our own package being replaced → clears stale APK cache and posts a notice. */
class UpdateInstallReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        // Any other action, or a null intent, is ignored.
        if (intent?.action != Intent.ACTION_MY_PACKAGE_REPLACED) return
        runCatching { ApkUpdater.clearCache(context) }
        runCatching { notifyUpdated(context) }
    }

    private fun notifyUpdated(ctx: Context) {
        // If the notification service is unavailable, no notice is posted.
        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return
        // Channels exist only from API 26. Creating one again with the same id on each update does
        // not duplicate it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(
                NotificationChannel("app_update", "应用更新", NotificationManager.IMPORTANCE_DEFAULT)
                    .apply { description = "新版本安装完成提示" }
            )
        }
        val intent = Intent(ctx, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // FLAG_IMMUTABLE is required from API 31. FLAG_UPDATE_CURRENT reuses the existing
        // PendingIntent for request code 0 and updates its contents.
        val launch = PendingIntent.getActivity(
            ctx, 0, intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        // The channel id must match the one created above, or the notice will not show on API 26
        // and later.
        val n: Notification = NotificationCompat.Builder(ctx, "app_update")
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setContentTitle("启航题库已更新")
            .setContentText("点击打开，更新不会影响已做的题目和错题本")
            .setContentIntent(launch)
            .setAutoCancel(true)
            .build()
        // A fixed id makes a later update replace the earlier notice instead of stacking a new
        // one. Any exception thrown by notify is swallowed.
        runCatching { nm.notify(1001, n) }
    }
}
