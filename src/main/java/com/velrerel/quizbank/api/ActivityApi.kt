/*
 * Wraps the activity endpoints (seed grant, teams, rankings and notifications) as suspend calls.
 * Each call switches to Dispatchers.IO, posts to a path through NetworkClient.authPost and maps
 * the returned JSONObject into immutable data classes. Every network method runs its work inside
 * runCatching, so an exception from the request or from mapping comes back as a failed Result
 * instead of being thrown. Fields are read with the org.json opt getters, so a missing key gives
 * an empty string, zero, false or NaN instead of an error. parseTeam is shared by the team info,
 * create and join calls and by parseTeamJson, which rebuilds a TeamInfo from a stored string.
 */
package com.velrerel.quizbank.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * 活动 API（免费闯关、团队、排名、消息）
 */
object ActivityApi {

    /**
     * Built only by seedStatus. Absent keys leave strings empty, counts 0 and flags false, so a
     * blank startAt means the key was not sent, not that parsing failed.
     */
    data class SeedStatus(
        val status: String,
        val active: Boolean,
        val startAt: String,
        val endAt: String,
        val loginDays: Int,
        val needDays: Int,
        val windowEnd: String,
        val quotaTotal: Int,
        val quotaLeft: Int,
        val eligible: Boolean,
        val granted: Boolean,
        val permanent: Boolean
    )

    /**
     * Both a new claim and a repeat claim arrive as a successful Result, so callers must check ok
     * and already to tell them apart.
     */
    data class SeedClaim(
        val ok: Boolean,
        val already: Boolean,
        val grantedAt: String,
        val vipLevel: String,
        val vipExpireAt: String,
        val quotaLeft: Int,
        val loginDays: Int
    )

    // ───────── 团队 ─────────

    data class TeamMember(
        val uid: Int,
        val nickname: String,
        val avatarUrl: String,
        val daysThisWeek: Int,
        val done: Boolean,
        val isLeader: Boolean
    )

    /**
     * parseTeam fills capDays, targetDays and weekReward with 30, 4 and 7 when their keys are
     * absent. Every other number falls back to 0, strings to empty and flags to false.
     */
    data class TeamInfo(
        val inTeam: Boolean,
        val teamId: Int,
        val teamName: String,
        val size: Int,
        val sizeLimit: Int,
        val capDays: Int,
        val earnedDays: Int,
        val targetDays: Int,
        val weekReward: Int,
        val myDaysThisWeek: Int,
        val weekStart: String,
        val weekEnd: String,
        val inviteCode: String,
        val isLeader: Boolean,     // 当前号是否团长
        val leaderUid: Int,        // 团长 uid
        val pendingApply: Int,
        val members: List<TeamMember>
    )

    // ───────── 排名 ─────────

    data class SubjectRank(
        val bankId: String,
        val name: String,
        val fullName: String,
        val done: Int,
        val correctRate: Double,
        val bankTotal: Int
    )

    /**
     * beatPercent and avgQuestionsPerDay come from optDouble, so a missing key yields NaN rather
     * than 0. Formatting code should allow for that.
     */
    data class RankSummary(
        val myRank: Int,
        val totalUsers: Int,
        val beatPercent: Double,
        val totalDone: Int,
        val avgMinutesPerDay: Int,
        val avgQuestionsPerDay: Double,
        val streakDays: Int,
        val activeDays: Int,
        val myDone: Int,
        val todayDoneUsers: Int,
        val accumulatedQuestionUsers: Int,
        val subjects: List<SubjectRank>
    )

    // ───────── 消息 ─────────

    data class Msg(
        val id: Long,
        val type: String,
        val title: String,
        val body: String,
        val refId: Int,
        val read: Boolean,
        val createdAt: String
    )

    /**
     * items holds only the entries that parsed as JSON objects, so items.size can be smaller than
     * the requested size even on a full page.
     */
    data class MsgPage(
        val unread: Int,
        val total: Int,
        val items: List<Msg>
    )

    // 当前用户免费闯关状态（活动阶段 + 进度 + 是否可领 + 名额）
    @Deprecated("旧接口（NetworkClient）；调用方用同名的顶层/扩展函数", level = DeprecationLevel.HIDDEN)
    suspend fun seedStatus(): Result<SeedStatus> = withContext(Dispatchers.IO) {
        // withContext keeps the request on the IO dispatcher, and runCatching turns any exception
        // from authPost or from the mapping below into Result.failure.
        runCatching {
            // The returned object's keys are read directly with no unwrapping, so authPost is
            // relied on to return the payload itself.
            val data = NetworkClient.authPost("/activity/seed/status", null)
            // Server keys are snake_case. claim_window_end mapping to windowEnd is the only field
            // whose name differs by more than case.
            SeedStatus(
                status = data.optString("status"),
                active = data.optBoolean("active"),
                startAt = data.optString("start_at"),
                endAt = data.optString("end_at"),
                loginDays = data.optInt("login_days"),
                needDays = data.optInt("need_days"),
                windowEnd = data.optString("claim_window_end"),
                quotaTotal = data.optInt("quota_total"),
                quotaLeft = data.optInt("quota_left"),
                eligible = data.optBoolean("eligible"),
                granted = data.optBoolean("granted"),
                permanent = data.optBoolean("permanent")
            )
        }
    }

    // 领取免费闯关 VIP
    @Deprecated("旧接口（NetworkClient）；调用方用同名的顶层/扩展函数", level = DeprecationLevel.HIDDEN)
    suspend fun seedClaim(): Result<SeedClaim> = withContext(Dispatchers.IO) {
        runCatching {
            val data = NetworkClient.authPost("/activity/seed/claim", null)
            // quotaLeft and loginDays carry the counts the server sends with the claim, and they
            // default to 0 when absent.
            SeedClaim(
                ok = data.optBoolean("ok"),
                already = data.optBoolean("already"),
                grantedAt = data.optString("granted_at"),
                vipLevel = data.optString("vip_level"),
                vipExpireAt = data.optString("vip_expire_at"),
                quotaLeft = data.optInt("quota_left"),
                loginDays = data.optInt("login_days")
            )
        }
    }

    /**
     * Reads the members array first and the top-level fields second. It never fails on a missing
     * key, so any JSONObject, even an empty one, produces a TeamInfo with inTeam false.
     */
    internal fun parseTeam(j: JSONObject): TeamInfo {
        // A missing members key, or one that is not an array, becomes an empty array, so members
        // ends up as an empty list.
        val arr = j.optJSONArray("members") ?: JSONArray()
        // arr.length() is only an upper bound on capacity, because skipped entries leave the list
        // shorter.
        val members = ArrayList<TeamMember>(arr.length())
        for (i in 0 until arr.length()) {
            // Entries that are not objects, such as nulls or numbers, are dropped silently, so
            // members.size can be less than size.
            val m = arr.optJSONObject(i) ?: continue
            members.add(
                TeamMember(
                    uid = m.optInt("uid"),
                    nickname = m.optString("nickname"),
                    avatarUrl = m.optString("avatar_url"),
                    daysThisWeek = m.optInt("days_this_week"),
                    done = m.optBoolean("done"),
                    isLeader = m.optBoolean("is_leader")
                )
            )
        }
        // Example: a payload holding only in_team true gives capDays 30, targetDays 4, weekReward
        // 7 and teamId 0. The name, week dates and invite code come back as empty strings.
        return TeamInfo(
            inTeam = j.optBoolean("in_team"),
            teamId = j.optInt("team_id"),
            teamName = j.optString("team_name"),
            size = j.optInt("size"),
            sizeLimit = j.optInt("size_limit"),
            capDays = j.optInt("cap_days", 30),
            earnedDays = j.optInt("earned_days"),
            targetDays = j.optInt("target_days", 4),
            weekReward = j.optInt("week_reward", 7),
            myDaysThisWeek = j.optInt("my_days_this_week"),
            weekStart = j.optString("week_start"),
            weekEnd = j.optString("week_end"),
            inviteCode = j.optString("invite_code"),
            isLeader = j.optBoolean("is_leader"),
            leaderUid = j.optInt("leader_uid"),
            pendingApply = j.optInt("pending_apply"),
            members = members
        )
    }

    // 我的团队信息
    @Deprecated("旧接口（NetworkClient）；调用方用同名的顶层/扩展函数", level = DeprecationLevel.HIDDEN)
    suspend fun teamInfo(): Result<TeamInfo> = withContext(Dispatchers.IO) {
        // Info, create and join all go through parseTeam, so each returns the same TeamInfo shape.
        runCatching { parseTeam(NetworkClient.authPost("/activity/team/info", null)) }
    }

    // 解析团队缓存；为空或解析失败时返回 null
    fun parseTeamJson(raw: String?): TeamInfo? {
        // Null, empty and whitespace-only input return null before a JSONObject is built, which
        // avoids a certain parse exception.
        if (raw.isNullOrBlank()) return null
        // Malformed text, or JSON that is not an object, throws inside runCatching and becomes
        // null. Any valid object still yields a TeamInfo.
        return runCatching { parseTeam(JSONObject(raw)) }.getOrNull()
    }

    // 团队 data 原始 JSON（供持久化用）
    @Volatile
    var lastTeamRaw: String? = null

    // 创建队伍
    @Deprecated("旧接口（NetworkClient）；调用方用同名的顶层/扩展函数", level = DeprecationLevel.HIDDEN)
    suspend fun teamCreate(sizeLimit: Int, name: String): Result<TeamInfo> = withContext(Dispatchers.IO) {
        runCatching {
            // name and size_limit are sent exactly as given, with no length or range check here.
            val body = JSONObject().put("size_limit", sizeLimit).put("name", name)
            // The response is parsed as the new team, so the caller gets its state without a
            // second info call.
            parseTeam(NetworkClient.authPost("/activity/team/create", body))
        }
    }

    // 加入团队，code 为队伍邀请码
    @Deprecated("旧接口（NetworkClient）；调用方用同名的顶层/扩展函数", level = DeprecationLevel.HIDDEN)
    suspend fun teamJoin(code: String): Result<TeamInfo> = withContext(Dispatchers.IO) {
        runCatching {
            // The invite code is sent unchanged, so any trimming must happen before this call.
            val body = JSONObject().put("code", code)
            parseTeam(NetworkClient.authPost("/activity/team/join", body))
        }
    }

    // 离开团队
    @Deprecated("旧接口（NetworkClient）；调用方用同名的顶层/扩展函数", level = DeprecationLevel.HIDDEN)
    suspend fun teamLeave(): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            // The response body is discarded. Success means only that authPost returned without
            // throwing.
            NetworkClient.authPost("/activity/team/leave", null)
            // Returning Unit explicitly makes the lambda's type Unit rather than JSONObject, which
            // matches Result<Unit>.
            Unit
        }
    }

    // 我的排名汇总 + 各科数据
    @Deprecated("旧接口（NetworkClient）；调用方用同名的顶层/扩展函数", level = DeprecationLevel.HIDDEN)
    suspend fun rankSummary(): Result<RankSummary> = withContext(Dispatchers.IO) {
        runCatching {
            val d = NetworkClient.authPost("/activity/rank/summary", null)
            // A missing subjects key gives an empty subject list, and the summary fields below are
            // still read.
            val arr = d.optJSONArray("subjects") ?: JSONArray()
            val subjects = ArrayList<SubjectRank>(arr.length())
            for (i in 0 until arr.length()) {
                // Non-object entries are skipped, so subjects can hold fewer items than the array.
                val s = arr.optJSONObject(i) ?: continue
                subjects.add(
                    SubjectRank(
                        bankId = s.optString("bank_id"),
                        name = s.optString("name"),
                        fullName = s.optString("full_name"),
                        done = s.optInt("done"),
                        correctRate = s.optDouble("correct_rate"),
                        bankTotal = s.optInt("bank_total")
                    )
                )
            }
            // Example: a response with no keys yields myRank 0, totalUsers 0, every count 0 and an
            // empty subject list.
            RankSummary(
                myRank = d.optInt("my_rank"),
                totalUsers = d.optInt("total_users"),
                beatPercent = d.optDouble("beat_percent"),
                totalDone = d.optInt("total_done"),
                avgMinutesPerDay = d.optInt("avg_minutes_per_day"),
                avgQuestionsPerDay = d.optDouble("avg_questions_per_day"),
                streakDays = d.optInt("streak_days"),
                activeDays = d.optInt("active_days"),
                myDone = d.optInt("my_done"),
                todayDoneUsers = d.optInt("today_done_users"),
                accumulatedQuestionUsers = d.optInt("accumulated_question_users"),
                subjects = subjects
            )
        }
    }

    // 消息列表（分页）；page 默认 1，size 默认 20
    @Deprecated("旧接口（NetworkClient）；调用方用同名的顶层/扩展函数", level = DeprecationLevel.HIDDEN)
    suspend fun notifications(page: Int = 1, size: Int = 20): Result<MsgPage> =
        withContext(Dispatchers.IO) {
            runCatching {
                // page and size go into the body unchanged, defaulting to 1 and 20. Nothing here
                // rejects zero or negative values.
                val body = JSONObject().put("page", page).put("size", size)
                val d = NetworkClient.authPost("/activity/notifications", body)
                // A missing items key yields an empty page, while unread and total are still read.
                val arr = d.optJSONArray("items") ?: JSONArray()
                val items = ArrayList<Msg>(arr.length())
                for (i in 0 until arr.length()) {
                    // Non-object entries are dropped, so items may be shorter than the array.
                    val m = arr.optJSONObject(i) ?: continue
                    items.add(
                        Msg(
                            id = m.optLong("id"),
                            type = m.optString("type"),
                            title = m.optString("title"),
                            body = m.optString("body"),
                            refId = m.optInt("ref_id"),
                            read = m.optBoolean("read"),
                            createdAt = m.optString("created_at")
                        )
                    )
                }
                // The arguments are positional, so the order unread, total, items must follow the
                // constructor if its fields are ever reordered.
                MsgPage(d.optInt("unread"), d.optInt("total"), items)
            }
        }

    // 标记已读；ids 默认为 null
    @Deprecated("旧接口（NetworkClient）；调用方用同名的顶层/扩展函数", level = DeprecationLevel.HIDDEN)
    suspend fun markRead(ids: List<Long>? = null): Result<Int> =
        withContext(Dispatchers.IO) {
            runCatching {
                // A null ids gives a null body, so no ids key is sent. A list goes as a JSON
                // array; for example, listOf(3L, 8L) becomes {"ids":[3,8]}, and an empty list
                // sends {"ids":[]}.
                val body = ids?.let { JSONObject().put("ids", JSONArray(it)) }
                val d = NetworkClient.authPost("/activity/notifications/read", body)
                // The result is the unread count from the response, or 0 if that key is absent.
                d.optInt("unread")
            }
        }
}
