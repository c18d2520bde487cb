/*
 * Fetches the rank summary and maps its snake_case JSON fields onto ActivityApi.RankSummary,
 * building one SubjectRank per subject object.
 */
package com.velrerel.quizbank.api

import org.json.JSONArray
import org.json.JSONObject

/** 排行榜排名概览 */
suspend fun rankSummary(): Result<ActivityApi.RankSummary> = runCatching {
    val r = Api.client.call("GET", "/rank/summary")
    // A non-ok response becomes a failed Result carrying the server's error message.
    if (!r.ok) throw Exception(r.errorMessage())
    val o = JSONObject(r.body ?: "")
    // Missing subjects give an empty list, and non-object entries are skipped at the continue
    // below.
    val arr = o.optJSONArray("subjects") ?: JSONArray()
    val subjects = ArrayList<ActivityApi.SubjectRank>(arr.length()).apply {
        for (i in 0 until arr.length()) {
            val j = arr.optJSONObject(i) ?: continue
            add(
                ActivityApi.SubjectRank(
                    j.optString("bank_id"),
                    j.optString("name"),
                    j.optString("full_name"),
                    j.optInt("done"),
                    j.optDouble("correct_rate", 0.0),
                    j.optInt("bank_total"),
                )
            )
        }
    }
    // Absent numeric fields read as 0 or 0.0, so a sparse response still builds a summary instead
    // of failing; only a null or malformed body fails.
    ActivityApi.RankSummary(
        myRank = o.optInt("my_rank"),
        totalUsers = o.optInt("total_users"),
        beatPercent = o.optDouble("beat_percent", 0.0),
        totalDone = o.optInt("total_done"),
        avgMinutesPerDay = o.optInt("avg_minutes_per_day"),
        avgQuestionsPerDay = o.optDouble("avg_questions_per_day", 0.0),
        streakDays = o.optInt("streak_days"),
        activeDays = o.optInt("active_days"),
        myDone = o.optInt("my_done"),
        todayDoneUsers = o.optInt("today_done_users"),
        accumulatedQuestionUsers = o.optInt("accumulated_question_users"),
        subjects = subjects,
    )
}
