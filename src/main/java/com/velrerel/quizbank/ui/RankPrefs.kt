/*
 * Stores the chosen rank name in a private preferences file and maps it back to a Rank through
 * RankData.find; unset gives null.
 */
package com.velrerel.quizbank.ui

import android.content.Context

/** 选定的职级名，存 SharedPreferences（"rank" 文件）；未选为 null。 */
object RankPrefs {
    private fun sp(ctx: Context) = ctx.getSharedPreferences("rank", Context.MODE_PRIVATE)

    fun current(ctx: Context): Rank? = sp(ctx).getString("name", null)?.let { RankData.find(it) }

    fun save(ctx: Context, name: String) {
        sp(ctx).edit().putString("name", name).apply()
    }
}
