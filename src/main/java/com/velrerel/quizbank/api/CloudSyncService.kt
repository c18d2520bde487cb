/*
 * Uploads local answer states and favorites to a sync server, and merges server records back into
 * the local UserDb. Push and pull share one busy flag, so they reject each other while either is
 * running. Nothing works until attach supplies a context. A pull cursor kept in SharedPreferences
 * holds the server's last reported time, which requests only newer records. syncNow chains the
 * two, running push first and then pull.
 */
package com.velrerel.quizbank.api

import android.content.Context
import android.content.SharedPreferences
import com.velrerel.quizbank.data.Progress
import com.velrerel.quizbank.data.db.Favorite
import com.velrerel.quizbank.data.db.QuestionState
import com.velrerel.quizbank.data.db.UserDb
import com.velrerel.quizbank.data.db.WrongBook
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * 学习记录云端同步：push 上传本地作答记录和收藏，pull 拉取服务端记录合并到本地。
 * 同一时间只允许一次同步。
 */
object CloudSyncService : SyncService {

    /**
     * Private preferences file for sync bookkeeping; the pull key stores a server time and the
     * push key stores the device time of the last successful upload.
     */
    private const val SP = "api_sync"
    private const val K_LAST_PULL = "lastPullAt"
    private const val K_LAST_PUSH = "lastPushAt"

    /**
     * Stays null until attach runs; every sync call then returns a "not initialized" failure
     * without touching the network.
     */
    @Volatile
    private var appCtx: Context? = null

    private fun prefs(c: Context) = c.getSharedPreferences(SP, Context.MODE_PRIVATE)

    /** 注入应用 Context。 */
    fun attach(ctx: Context) {
        // Keeping the application context rather than the given one stops this singleton from
        // referencing a shorter-lived component.
        appCtx = ctx.applicationContext
    }

    override fun syncing(): Boolean = busy

    /**
     * Discards the accepted count so the result matches the interface's Result<Unit>.
     */
    override suspend fun push(): Result<Unit> = pushNow().map { }
    override suspend fun pull(): Result<Unit> = pullNow()

    // ---------- push：本地 records[] 批量上传 ----------

    /**
     * 读本地作答记录和收藏，整批上传到服务器；返回服务器接受的条数。
     */
    suspend fun pushNow(): Result<Int> {
        val ctx = appCtx ?: return fail("云同步未初始化")
        if (!TokenStore.isLoggedIn()) return fail("未登录")
        // The flag is cleared in finally, so it resets on success, on an early return from inside
        // withContext, and on an exception.
        if (busy) return fail("同步进行中")
        busy = true
        return try {
            withContext(Dispatchers.IO) {
                val records = readLocalRecords(ctx)
                // With no local states and no favorites, this returns 0 without a request and
                // leaves lastPushAt unchanged.
                if (records.length() == 0) return@withContext Result.success(0)
                val body = JSONObject().put("records", records).toString()
                val res = Api.client.call("POST", "/sync/push", body, auth = true)
                if (!res.ok) return@withContext Result.failure(IllegalStateException(res.errorMessage()))
                // Falls back to the number of records sent when the body is null, lacks "accepted"
                // or is not valid JSON; for example, 5 records with body "{}" yields 5.
                val imported = runCatching { JSONObject(res.body ?: "{}").optInt("accepted", records.length()) }
                    .getOrDefault(records.length())
                prefs(ctx).edit().putLong(K_LAST_PUSH, System.currentTimeMillis()).apply()
                Result.success(imported)
            }
        } catch (e: Throwable) {
            Result.failure(e)
        } finally {
            busy = false
        }
    }

    // ---------- pull：增量拉服务器记录并合并到本地 ----------

    /**
     * 拉服务端 `GET /sync/pull?since=<上次服务端时间>`，把返回的记录合并到本地，
     * 成功后把游标更新为服务端时间。
     */
    suspend fun pullNow(): Result<Unit> {
        val ctx = appCtx ?: return fail("云同步未初始化")
        if (!TokenStore.isLoggedIn()) return fail("未登录")
        if (busy) return fail("同步进行中")
        busy = true
        return try {
            withContext(Dispatchers.IO) {
                // A value of 0 comes from a first run or from resetPullCursor, and asks the server
                // for everything.
                val since = prefs(ctx).getLong(K_LAST_PULL, 0L)
                val res = Api.client.call("GET", "/sync/pull?since=$since", null, auth = true)
                if (!res.ok) return@withContext Result.failure(IllegalStateException(res.errorMessage()))
                val root = JSONObject(res.body ?: "{}")
                val records = root.optJSONArray("records") ?: JSONArray()
                // Without server_time the device clock becomes the cursor, so device and server
                // clock skew can shift the next window.
                val serverNow = root.optLong("server_time", System.currentTimeMillis())
                // An empty result still advances the cursor to serverNow.
                if (records.length() <= 0) {
                    prefs(ctx).edit().putLong(K_LAST_PULL, serverNow).apply()
                    return@withContext Result.success(Unit)
                }
                mergeIntoLocal(ctx, records)
                // 刷新 Progress 缓存，失败不影响同步结果
                runCatching { Progress.reload(ctx) }
                // The cursor moves only after the merge finishes; if the merge throws, the next
                // pull repeats the same window.
                prefs(ctx).edit().putLong(K_LAST_PULL, serverNow).apply()
                Result.success(Unit)
            }
        } catch (e: Throwable) {
            Result.failure(e)
        } finally {
            busy = false
        }
    }

    /**
     * 先 push 再 pull；push 失败则不再 pull。
     */
    suspend fun syncNow(): Result<Unit> {
        // A push that uploaded zero records still counts as success and goes on to pull; busy is
        // released between the two calls.
        return pushNow().fold(
            onSuccess = { pullNow() },
            onFailure = { Result.failure(it) }
        )
    }

    /**
     * Makes the next pull start again from since=0; it does nothing before attach.
     */
    fun resetPullCursor() {
        appCtx?.let { prefs(it).edit().putLong(K_LAST_PULL, 0L).apply() }
    }

    // ---------- 内部实现 ----------

    @Volatile
    private var busy: Boolean = false

    /**
     * Generic so the same helper serves both Result<Int> and Result<Unit> returns.
     */
    private fun <T> fail(msg: String): Result<T> = Result.failure(IllegalStateException(msg))

    /** 读本地 UserDb，转成上传用的 records[]。 */
    private suspend fun readLocalRecords(c: Context): JSONArray {
        val dao = UserDb.get(c).dao()
        val states = dao.allStates()
        val favList = dao.allFav()
        // associateBy keeps the last favorite when two share a key.
        val favs = favList.associateBy { joinKey(it.bankId, it.questionId) }
        val arr = JSONArray()
        val favSeen = HashSet<String>()
        for (s in states) {
            val key = joinKey(s.bankId, s.questionId)
            val fav = favs[key]
            arr.put(record(
                bankId = s.bankId,
                qid = s.questionId,
                status = statusOf(s),
                wrongCount = s.wrongCount,
                starCount = if (fav != null) 1 else 0,
                totalAttempts = s.attemptCount,
                updatedAt = maxOf(s.lastAt, fav?.createdAt ?: 0L),
            ))
            // Marks the key so the favorites loop below does not emit a second record for it.
            favSeen.add(key)
        }
        // 只有收藏、没有本地作答记录的题也要上传
        for (f in favList) {
            val key = joinKey(f.bankId, f.questionId)
            if (key in favSeen) continue
            arr.put(record(
                bankId = f.bankId,
                qid = f.questionId,
                status = 0, // 只有收藏，没有作答记录
                wrongCount = 0,
                starCount = 1,
                totalAttempts = 0,
                updatedAt = f.createdAt,
            ))
        }
        return arr
    }

    private fun record(
        bankId: String,
        qid: String,
        status: Int,
        wrongCount: Int,
        starCount: Int,
        totalAttempts: Int,
        updatedAt: Long,
    ): JSONObject = JSONObject()
        .put("bankId", bankId)
        .put("questionId", qid)
        .put("status", status)
        .put("wrongCount", wrongCount)
        .put("starCount", starCount)
        .put("totalAttempts", totalAttempts)
        .put("updatedAt", updatedAt)
        .put("deleted", false)

    /**
     * graded 0 gives 0 (unanswered), a last correct answer gives 1, and any other graded state
     * gives 2 (wrong); mergeIntoLocal maps these codes back.
     */
    private fun statusOf(s: QuestionState): Int = when {
        s.graded == 0 -> 0
        s.lastCorrect == 1 -> 1
        else -> 2
    }

    /**
     * 把服务端返回的记录合进本地：
     * - 只处理服务端 updatedAt 不早于本地对应题最新更新时间的记录；
     * - deleted=true：清空本地作答状态，删除错题和收藏；
     * - 否则按服务端状态覆盖作答记录；starCount>0 写入收藏，否则删除本地收藏；
     * - 服务端状态为答错且 wrongCount>0 时写入错题本。
     */
    private suspend fun mergeIntoLocal(c: Context, records: JSONArray) {
        // These maps are snapshots taken once and are not updated by the upserts in the loop, so
        // repeated keys in one response are compared against the pre-merge rows.
        val dao = UserDb.get(c).dao()
        val states = dao.allStates().associateBy { joinKey(it.bankId, it.questionId) }
        val favs = dao.allFav().associateBy { joinKey(it.bankId, it.questionId) }
        val wrongs = dao.allWrong().associateBy { joinKey(it.bankId, it.questionId) }

        val n = records.length()
        for (i in 0 until n) {
            val r = records.optJSONObject(i) ?: continue
            val bankId = r.optString("bankId")
            val qid = r.optString("questionId")
            // optString returns "" for a missing field, so records without either id are skipped.
            if (bankId.isEmpty() || qid.isEmpty()) continue
            val key = joinKey(bankId, qid)

            val localState = states[key]
            val localFav = favs[key]
            val localWrong = wrongs[key]
            val serverUpdatedAt = r.optLong("updatedAt", 0L)
            // The local time is the later of the state's lastAt and the favorite's createdAt.
            val localUpdatedAt = maxOf(localState?.lastAt ?: 0L, localFav?.createdAt ?: 0L)
            // Ties go to the server: with a local time of 1500, a server time of 1500 is applied
            // and 1499 is skipped. A missing updatedAt reads as 0, which applies only when there
            // is no local state or favorite.
            if (serverUpdatedAt < localUpdatedAt) continue

            if (r.optBoolean("deleted", false)) {
                // 服务端标记为删除：清空本地作答状态、错题和收藏
                dao.upsertState(QuestionState(
                    bankId = bankId, questionId = qid,
                    itemId = localState?.itemId, lastChosen = localState?.lastChosen,
                    lastCorrect = 0, graded = 0,
                    firstWrongAt = localState?.firstWrongAt,
                    lastAt = serverUpdatedAt,
                    attemptCount = 0,
                    wrongCount = 0,
                ))
                localWrong?.let { dao.deleteWrong(bankId, qid) }
                localFav?.let { dao.deleteFav(bankId, qid) }
                continue
            }

            val status = r.optInt("status", 0)
            val serverWrongCount = r.optInt("wrongCount", 0)
            val starCount = r.optInt("starCount", 0)

            // 按服务端状态覆盖本地作答记录
            val mappedCorrect = when (status) { 1 -> 1; 2 -> 0; else -> 0 }
            // Only status 0 leaves the question ungraded; an unknown code such as 3 becomes graded
            // and not correct, which statusOf later reports as 2.
            val mappedGraded = if (status == 0) 0 else 1
            dao.upsertState(QuestionState(
                bankId = bankId, questionId = qid,
                itemId = localState?.itemId, lastChosen = localState?.lastChosen,
                lastCorrect = mappedCorrect, graded = mappedGraded,
                firstWrongAt = localState?.firstWrongAt ?: if (status == 2) serverUpdatedAt else null,
                lastAt = serverUpdatedAt,
                attemptCount = r.optInt("totalAttempts", localState?.attemptCount ?: 0),
                wrongCount = serverWrongCount,
            ))

            // 按 starCount 写入或删除收藏
            if (starCount > 0) {
                // Keeps the local createdAt and note when a favorite already exists.
                dao.upsertFav(Favorite(bankId, qid, createdAt = localFav?.createdAt ?: serverUpdatedAt, note = localFav?.note))
            } else {
                if (localFav != null) dao.deleteFav(bankId, qid)
            }

            // 错题本：服务端状态为答错且有错误次数时写入
            if (status == 2 && serverWrongCount > 0) {
                // An existing entry keeps its addedAt, status and source; a new one gets status 0
                // and source "quiz".
                dao.upsertWrong(WrongBook(
                    bankId = bankId, questionId = qid,
                    wrongCount = serverWrongCount,
                    addedAt = localWrong?.addedAt ?: serverUpdatedAt,
                    updatedAt = serverUpdatedAt,
                    status = localWrong?.status ?: 0,
                    source = localWrong?.source ?: "quiz",
                ))
            }
        }
    }

    /**
     * Composite key shared by every lookup map in both directions of the sync.
     */
    private fun joinKey(bankId: String, qid: String): String = "$bankId|$qid"
}
