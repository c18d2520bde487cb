package com.velrerel.quizbank.data

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

/** 网络连通检查。 */
object Net {
    fun isOnline(ctx: Context): Boolean {
        val cm = ctx.getSystemService(ConnectivityManager::class.java) ?: return false
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }
}
