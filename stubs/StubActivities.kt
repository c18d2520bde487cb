/*
 * Server stand-in for tests (see StubServer.kt; run in-process by the tests and
 * `mvn -B test -Dtest=AppStart`, the app pointed at it through the system property quizbank.baseUrl).
 * This file covers the activities: study teams (create, join by invite code, roster, leave) under
 * the rules TeamScreen states, and the seed-member campaign (status and claim), plus the activity
 * cards /config sends to the home screen.
 */
package stubs

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.temporal.TemporalAdjusters
import org.json.JSONArray
import org.json.JSONObject

internal object Activities {
    // TeamScreen: 每天有做题记录就算「出现」一天；全队 4 天都到齐，每人多 7 天会员，每周一结算；队长退出会自动顺延给下一个人。
    private const val TARGET_DAYS = 4
    private const val WEEK_REWARD = 7
    private const val CAP_DAYS = 30
    // SeedStatusContent: 登录打卡满 needDays 天，就能领永久会员；名额有限。
    private const val NEED_DAYS = 12
    private const val SEED_QUOTA = 1000
    private const val SEED_DAYS = 60L
    private const val CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"

    private class Team(val id: Int, val name: String, val sizeLimit: Int, val code: String, created: LocalDate) {
        /** In joining order; the first one leads, so a leader who leaves passes it to the next. */
        val members = ArrayList<Long>()
        var earnedDays = 0
        /** Weeks before this Monday are settled. */
        var settledTo: LocalDate = monday(created)
    }

    private val teams = ArrayList<Team>()
    private var nextTeam = 1
    private val seedGranted = LinkedHashMap<Long, Long>()
    /** Campaign window; a test may move it. */
    var seedStart: LocalDate = today()

    fun reset() { teams.clear(); nextTeam = 1; seedGranted.clear(); seedStart = today() }

    private fun monday(d: LocalDate): LocalDate = d.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
    private fun teamOf(u: User) = teams.firstOrNull { u.id in it.members }
    private fun seedEnd() = seedStart.plusDays(SEED_DAYS - 1)
    private fun quotaLeft() = SEED_QUOTA - seedGranted.size
    private fun loginDays(u: User) = u.loginDays.count { it in seedStart..seedEnd() }

    fun onUserGone(u: User) { teamOf(u)?.let { leave(it, u) } }

    private fun leave(t: Team, u: User) {
        t.members.remove(u.id)
        if (t.members.isEmpty()) teams.remove(t)
    }

    /** Monday settlement: each past week where the whole team showed up on TARGET_DAYS days earns the reward. */
    private fun settle(t: Team) {
        val thisWeek = monday(today())
        while (t.settledTo < thisWeek) {
            val week = t.settledTo
            val fullDays = (0L..6L).count { d ->
                t.members.all { Accounts.users[it]?.activeDays?.contains(week.plusDays(d)) == true }
            }
            if (fullDays >= TARGET_DAYS) t.earnedDays = minOf(CAP_DAYS, t.earnedDays + WEEK_REWARD)
            t.settledTo = week.plusWeeks(1)
        }
    }

    private fun teamJson(u: User): JSONObject {
        val t = teamOf(u) ?: return JSONObject().put("in_team", false).put("cap_days", CAP_DAYS)
            .put("target_days", TARGET_DAYS).put("week_reward", WEEK_REWARD).put("members", JSONArray())
        settle(t)
        val mon = monday(today())
        fun days(uid: Long) = Accounts.users[uid]?.activeDays?.count { it in mon..today() } ?: 0
        return JSONObject().put("in_team", true).put("team_id", t.id).put("team_name", t.name)
            .put("size", t.members.size).put("size_limit", t.sizeLimit).put("cap_days", CAP_DAYS)
            .put("earned_days", t.earnedDays).put("target_days", TARGET_DAYS).put("week_reward", WEEK_REWARD)
            .put("my_days_this_week", days(u.id)).put("week_start", mon.toString()).put("week_end", mon.plusDays(6).toString())
            .put("invite_code", t.code).put("is_leader", t.members.first() == u.id).put("leader_uid", t.members.first())
            .put("pending_apply", 0)
            .put("members", jsonArray(t.members.mapNotNull { Accounts.users[it] }.map { m ->
                JSONObject().put("uid", m.id).put("nickname", m.nickname).put("avatar_url", m.avatarUrl)
                    .put("days_this_week", days(m.id)).put("done", days(m.id) >= TARGET_DAYS).put("is_leader", t.members.first() == m.id)
            }))
    }

    private fun seedStatus(u: User): JSONObject {
        val status = when {
            today() < seedStart -> "upcoming"
            today() > seedEnd() || quotaLeft() <= 0 -> "ended"
            else -> "active"
        }
        val granted = u.id in seedGranted
        return JSONObject().put("status", status).put("active", status == "active")
            .put("start_at", seedStart.toString()).put("end_at", seedEnd().toString())
            .put("login_days", loginDays(u)).put("need_days", NEED_DAYS).put("window_end", seedEnd().toString())
            .put("quota_total", SEED_QUOTA).put("quota_left", quotaLeft())
            .put("eligible", status == "active" && !granted && loginDays(u) >= NEED_DAYS)
            .put("granted", granted).put("permanent", granted)
    }

    /** Home activity cards for /config, with live figures. */
    fun cards(): JSONArray = JSONArray()
        .put(JSONObject().put("title", "学习搭子").put("subtitle", "3 人成队 · 全队到齐 $TARGET_DAYS 天每人多 $WEEK_REWARD 天")
            .put("route", "team").put("key", "team"))
        .put(JSONObject().put("title", "首批种子会员").put("subtitle", "登录满 $NEED_DAYS 天领取 · 剩余 ${quotaLeft()} 名")
            .put("route", "seed").put("key", "seed"))

    fun register() {
        StubServer.route("GET", "/team/info") { r -> teamJson(Accounts.user(r)) }
        StubServer.route("POST", "/team/create") { r ->
            val u = Accounts.user(r)
            if (teamOf(u) != null) throw Fail(400, "你已在队伍中，请先退出")
            val limit = r.json.optInt("size_limit", 3)
            if (limit !in 2..5) throw Fail(400, "队伍人数需为 2~5 人")
            val name = r.str("name").ifEmpty { u.nickname + "的队伍" }
            if (name.length > 16) throw Fail(400, "队名最多 16 个字")
            var code: String
            do code = (1..6).map { CODE_CHARS.random() }.joinToString("") while (teams.any { it.code == code })
            teams.add(Team(nextTeam++, name, limit, code, today()).also { it.members.add(u.id) })
            teamJson(u)
        }
        StubServer.route("POST", "/team/join") { r ->
            val u = Accounts.user(r)
            val t = teams.firstOrNull { it.code == r.str("code").uppercase() } ?: throw Fail(404, "邀请码无效")
            if (teamOf(u) != null) throw Fail(400, "你已在队伍中，请先退出")
            if (t.members.size >= t.sizeLimit) throw Fail(400, "队伍已满")
            settle(t)
            t.members.add(u.id)
            teamJson(u)
        }
        StubServer.route("POST", "/team/leave") { r ->
            val u = Accounts.user(r)
            leave(teamOf(u) ?: throw Fail(400, "你不在队伍中"), u)
            ok()
        }

        StubServer.route("GET", "/activity/seed/status") { r -> seedStatus(Accounts.user(r)) }
        StubServer.route("POST", "/activity/seed/claim") { r ->
            val u = Accounts.user(r)
            val st = seedStatus(u)
            if (u.id !in seedGranted) {
                when {
                    st.getString("status") == "upcoming" -> throw Fail(400, "活动未开始")
                    st.getString("status") == "ended" -> throw Fail(400, "名额已发完或活动已结束")
                    !st.getBoolean("eligible") -> throw Fail(400, "登录打卡满 $NEED_DAYS 天后才能领取")
                }
                seedGranted[u.id] = now()
                u.vipLevel = "seed"
                u.vipExpireAt = "9999-12-31T23:59:59"
            }
            JSONObject().put("ok", true).put("already", st.getBoolean("granted"))
                .put("granted_at", isoTime(seedGranted.getValue(u.id))).put("vip_level", u.vipLevel)
                .put("vip_expire_at", u.vipExpireAt).put("quota_left", quotaLeft()).put("login_days", loginDays(u))
        }
    }
}
