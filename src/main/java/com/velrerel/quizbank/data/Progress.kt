/*
 * Keeps the learner's answers, wrong book, favorites, resume positions, depth records and mock
 * records in HashMaps, and mirrors changes to the database through UserDao. init loads every table
 * into the maps once; after that, reads come only from the maps. Mutating methods update the map
 * first and then queue a DAO write on the single-threaded scope. Display settings, VIP expiry and
 * an unfinished mock session live in SharedPreferences, and init copies the settings into
 * Settings. init must run first, because sp is lateinit and the maps start empty; reload closes
 * the database and repeats init.
 */
package com.velrerel.quizbank.data

import android.content.Context
import android.content.SharedPreferences
import com.velrerel.quizbank.data.db.AnswerLog
import com.velrerel.quizbank.data.db.DepthRecord
import com.velrerel.quizbank.data.db.Favorite
import com.velrerel.quizbank.data.db.Grade
import com.velrerel.quizbank.data.db.MockRecord
import com.velrerel.quizbank.data.db.ProgressRow
import com.velrerel.quizbank.data.db.QuestionState
import com.velrerel.quizbank.data.db.UserDao
import com.velrerel.quizbank.data.db.UserDb
import com.velrerel.quizbank.data.db.WrongBook
import com.velrerel.quizbank.data.db.judge
import com.velrerel.quizbank.domain.JudgementLine
import com.velrerel.quizbank.domain.JudgementRepo
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject

// 字号 / 行距档位 → 缩放系数
fun fontScaleValue(level: Int): Float = when (level) {
    // Levels run 0 to 4, with 2 as the neutral size. Level 2 and any out-of-range level fall to
    // else and give 1.0, which is also what the stored default of 2 produces.
    0 -> 0.85f
    1 -> 0.95f
    3 -> 1.15f
    4 -> 1.3f
    else -> 1.0f
}

/**
 * Levels run 0 to 3, with 1 as neutral. Level 1 and unknown levels give 1.0, matching the default
 * of 1 read under lineScale.
 */
fun lineScaleValue(level: Int): Float = when (level) {
    0 -> 0.9f
    2 -> 1.25f
    3 -> 1.5f
    else -> 1.0f
}

/** 个人进度中心：答题、错题、收藏、进度、进阶、模考、设置；内存缓存，异步写入数据库 */
object Progress {
    /**
     * Assigned in init. Any settings or mock-session call made before init throws, because this
     * lateinit is still unset.
     */
    private lateinit var sp: SharedPreferences
    /**
     * Acts as the initialized flag: init returns early while it is non-null, and reload sets it to
     * null to force a fresh load.
     */
    private var db: UserDb? = null
    /**
     * Null before init and while reload runs. Writes go through dao?., so a write that runs while
     * this is null does nothing.
     */
    internal var dao: UserDao? = null
    /**
     * SupervisorJob keeps one failed write from cancelling the others; failures are not reported
     * to callers.
     */
    // One write at a time, in call order (a star then an unstar must not land reversed).
    private val scope = CoroutineScope(Dispatchers.IO.limitedParallelism(1) + SupervisorJob())

    /**
     * Keyed by key(bankId, questionId) and holds the latest answer per question. It feeds ans,
     * every Stat method and wrongAtLeast.
     */
    internal val states = HashMap<String, QuestionState>()
    /**
     * Same keys as states. Status 0 is new, 1 is reviewing and 2 is the state markMastered sets;
     * the counts and id lists skip status 2.
     */
    internal val wrongs = HashMap<String, WrongBook>()
    internal val favs = HashMap<String, Favorite>()
    /**
     * Keyed by key(bankId, itemId) rather than by question id, so there is one resume row per
     * item.
     */
    internal val progs = HashMap<String, ProgressRow>()
    /**
     * One record per bank, keyed by bankId alone.
     */
    internal val depths = HashMap<String, DepthRecord>()
    /**
     * Kept in the order loaded from allMocks, followed by records appended by saveMockRecord.
     */
    internal val mocks = ArrayList<MockRecord>()

    /**
     * yyyyMMdd of the day init ran. answer compares the current day against this, and only init
     * resets it.
     */
    private var todayStamp = ""
    /**
     * init rebuilds this from graded logs since local midnight; after that, each answer call made
     * on the same stamp adds one.
     */
    internal var todayCount = 0

    /**
     * For example, key("b1", "q7") gives "b1|q7". The same format is used for item keys in progs.
     */
    internal fun key(bankId: String, qid: String) = "$bankId|$qid"

    /**
     * Uses a fresh formatter on each call, in the default time zone. The yyyyMMdd strings sort
     * lexically in date order, which annualReport relies on.
     */
    private fun dayStamp(ts: Long): String = SimpleDateFormat("yyyyMMdd", Locale.US).format(Date(ts))

    /**
     * Returns local midnight of the day containing ts; for example, 14:35:20.500 becomes
     * 00:00:00.000 on the same date.
     */
    internal fun dayStart(ts: Long): Long {
        val cal = Calendar.getInstance()
        cal.timeInMillis = ts
        cal.set(Calendar.HOUR_OF_DAY, 0)
        cal.set(Calendar.MINUTE, 0)
        cal.set(Calendar.SECOND, 0)
        cal.set(Calendar.MILLISECOND, 0)
        return cal.timeInMillis
    }

    /**
     * Blocks the calling thread with runBlocking until every table is in memory, so later reads
     * see complete maps. A second call is a no-op.
     */
    fun init(ctx: Context) {
        if (db != null) return
        db = UserDb.get(ctx).also { dao = it.dao() }
        sp = ctx.getSharedPreferences("settings", Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        todayStamp = dayStamp(now)
        runBlocking {
            val d = dao!!
            for (row in d.allStates()) states[key(row.bankId, row.questionId)] = row
            for (row in d.allWrong()) wrongs[key(row.bankId, row.questionId)] = row
            for (row in d.allFav()) favs[key(row.bankId, row.questionId)] = row
            for (row in d.allProgress()) progs[key(row.bankId, row.itemId)] = row
            for (row in d.allDepth()) depths[row.bankId] = row
            for (row in d.allMocks()) mocks.add(row)
            // The day's count is rebuilt from the answer log, counting only graded rows since
            // local midnight.
            val today = dayStart(now)
            for (row in d.logsSince(today)) {
                if (row.graded == 1) todayCount++
            }
        }
        // The defaults 2 and 1 are the neutral levels, so with nothing saved both scales are 1.0.
        Settings.fontScale = fontScaleValue(sp.getInt("fontScale", 2))
        Settings.lineScale = lineScaleValue(sp.getInt("lineScale", 1))
        Settings.darkMode = sp.getInt("darkMode", 0)
        Settings.highContrast = sp.getBoolean("highContrast", false)
        Settings.themeMode = sp.getInt("themeMode", 0)
        Settings.playSpeed = sp.getFloat("playSpeed", 1f)
        // 0 means no VIP time. extendVip counts from now whenever this value is already in the
        // past.
        Settings.vipExpire = sp.getLong("vipExpire", 0L)
    }

    /**
     * Grades chosen against answerKey with judge, then updates the state and, unless writeWrong is
     * false, the wrong book in memory. It queues the log insert and state upsert, and returns the
     * grade at once without waiting for the database.
     */
    fun answer(
        bankId: String,
        qid: String,
        itemId: String,
        answerKey: String,
        chosen: String,
        writeWrong: Boolean = true,
        source: String = "quiz",
    ): Grade {
        val g = judge(answerKey, chosen)
        val now = System.currentTimeMillis()
        val k = key(bankId, qid)
        val old = states[k]
        // Counters carry over from the previous state. attemptCount always grows by one, and
        // wrongCount grows only on WRONG. firstWrongAt is set at the first WRONG and then kept;
        // for example, wrong, correct, wrong keeps the first timestamp.
        val sq = QuestionState(
            bankId = bankId,
            questionId = qid,
            itemId = itemId,
            lastChosen = chosen,
            lastCorrect = if (g == Grade.CORRECT) 1 else 0,
            graded = if (g == Grade.UNGRADED) 0 else 1,
            firstWrongAt = if (g == Grade.WRONG) (old?.firstWrongAt ?: now) else old?.firstWrongAt,
            lastAt = now,
            attemptCount = (old?.attemptCount ?: 0) + 1,
            wrongCount = (old?.wrongCount ?: 0) + if (g == Grade.WRONG) 1 else 0,
        )
        states[k] = sq
        if (writeWrong) {
            if (g == Grade.WRONG) {
                val prev = wrongs[k]
                // The !! holds because g is WRONG, so firstWrongAt was just set. An existing entry
                // keeps its original addedAt, so wrongIds order stays stable across repeat
                // mistakes.
                val addedAt = prev?.addedAt ?: sq.firstWrongAt!!
                // Always written with status 0, so a new mistake sends a reviewing or mastered
                // entry back to new. source is replaced by the latest caller's source.
                val w = WrongBook(
                    bankId = bankId,
                    questionId = qid,
                    wrongCount = sq.wrongCount,
                    addedAt = addedAt,
                    updatedAt = now,
                    status = 0,
                    source = source,
                )
                wrongs[k] = w
                scope.launch { dao?.upsertWrong(w) }
            } else if (g == Grade.CORRECT) {
                val w = wrongs[k]
                // 答对一次：新错题 -> 复习中，复习中 -> 巩固中
                if (w != null && w.status < 2) {
                    // For example, status 0 becomes 1 on the first correct answer and 1 becomes 2
                    // on the next; status 2 is left alone.
                    val ns = if (w.status == 0) 1 else 2
                    wrongs[k] = w.copy(status = ns)
                    scope.launch { dao?.setWrongStatus(bankId, qid, ns) }
                }
            }
        }
        // Counts every call, graded or not, but only while the day still matches the stamp taken
        // in init.
        if (dayStamp(now) == todayStamp) todayCount++
        val d = dao
        val graded = g != Grade.UNGRADED
        val correct = g == Grade.CORRECT
        // d was read before launching, so this write uses the DAO current at call time. The log
        // insert runs before the state upsert inside one coroutine.
        scope.launch {
            d?.insertLog(
                AnswerLog(
                    bankId = bankId,
                    questionId = qid,
                    itemId = itemId,
                    chosen = chosen,
                    graded = if (graded) 1 else 0,
                    correct = if (correct) 1 else 0,
                    answeredAt = now,
                )
            )
            d?.upsertState(sq)
        }
        return g
    }

    /**
     * Rebuilt from the stored state only. Returns null when the question was never answered, and a
     * missing itemId or chosen value becomes an empty string.
     */
    fun ans(bankId: String, qid: String): Ans? {
        val s = states[key(bankId, qid)] ?: return null
        val g = when {
            s.graded == 0 -> Grade.UNGRADED
            s.lastCorrect == 1 -> Grade.CORRECT
            else -> Grade.WRONG
        }
        return Ans(bankId, s.itemId ?: "", g == Grade.CORRECT, s.lastChosen ?: "", s.lastAt, s.graded == 1)
    }

    fun isStarred(bankId: String, qid: String): Boolean = favs.containsKey(key(bankId, qid))

    /**
     * Returns the new starred state, so true means a star was just added. The map flips at once,
     * and the database write queues behind earlier writes.
     */
    fun toggleStar(bankId: String, qid: String): Boolean {
        val k = key(bankId, qid)
        val had = favs.containsKey(k)
        if (!had) {
            val f = Favorite(bankId, qid, System.currentTimeMillis(), null)
            favs[k] = f
            scope.launch { dao?.upsertFav(f) }
        } else {
            favs.remove(k)
            scope.launch { dao?.deleteFav(bankId, qid) }
        }
        return !had
    }

    /**
     * Returns 0 when the item has no saved position.
     */
    fun last(bankId: String, itemId: String): Int = progs[key(bankId, itemId)]?.lastIndex ?: 0

    /**
     * Returns the most recently updated row across all banks, or null when no progress exists.
     */
    fun lastPracticed(): ProgressRow? = progs.values.maxByOrNull { it.updatedAt }

    /**
     * Only lastIndex and updatedAt change; the done, correct and total counts are copied from the
     * old row or start at 0.
     */
    fun setLast(bankId: String, itemId: String, index: Int) {
        val k = key(bankId, itemId)
        val old = progs[k]
        val r = ProgressRow(
            bankId = bankId,
            itemId = itemId,
            lastIndex = index,
            doneCount = old?.doneCount ?: 0,
            correctCount = old?.correctCount ?: 0,
            totalCount = old?.totalCount ?: 0,
            updatedAt = System.currentTimeMillis(),
        )
        progs[k] = r
        scope.launch { dao?.upsertProgress(r) }
    }

    /**
     * Makes one pass over all states. total counts matches, done counts graded matches, and
     * correct counts graded matches whose last answer was right. For example, graded 1, 1, 0 with
     * lastCorrect 1, 0, 0 gives total 3, done 2 and correct 1.
     */
    private fun statOf(predicate: (QuestionState) -> Boolean): Stat {
        var total = 0
        var correct = 0
        var done = 0
        for (s in states.values) {
            if (predicate(s)) {
                total++
                if (s.graded == 1) {
                    done++
                    if (s.lastCorrect == 1) correct++
                }
            }
        }
        return Stat(total, correct, done)
    }

    fun bankStat(bankId: String): Stat = statOf { it.bankId == bankId }

    fun itemStat(bankId: String, itemId: String): Stat = statOf { it.bankId == bankId && it.itemId == itemId }

    fun total(): Stat = statOf { true }

    fun today(): Int = todayCount

    fun starredCount(): Int = favs.size

    /**
     * A null bankId counts across all banks. Mastered entries (status 2) are excluded.
     */
    fun wrongCount(bankId: String? = null): Int =
        wrongs.values.count { (bankId == null || it.bankId == bankId) && it.status != 2 }

    fun wrongCountBySource(source: String, bankId: String? = null): Int =
        wrongs.values.count {
            (bankId == null || it.bankId == bankId) &&
                it.status != 2 &&
                it.source == source
        }

    /**
     * Returns -1 when the question is not in the wrong book.
     */
    fun wrongStatus(bankId: String, qid: String): Int =
        wrongs[key(bankId, qid)]?.status ?: -1

    /**
     * Questions with no wrong-book entry are ignored. s is stored as given, with no range check.
     */
    fun setWrongStatus(bankId: String, qid: String, s: Int) {
        val k = key(bankId, qid)
        val w = wrongs[k] ?: return
        wrongs[k] = w.copy(status = s)
        scope.launch { dao?.setWrongStatus(bankId, qid, s) }
    }

    fun markMastered(bankId: String, qid: String) = setWrongStatus(bankId, qid, 2)

    /**
     * Manual add. Returns false and changes nothing when the entry is already new or reviewing. A
     * mastered entry reopens at status 0 with its count raised by one; a fresh entry starts at
     * count 1 with addedAt and updatedAt both set to now.
     */
    fun addWrong(bankId: String, qid: String): Boolean {
        val k = key(bankId, qid)
        val now = System.currentTimeMillis()
        val old = wrongs[k]
        if (old != null && old.status < 2) return false
        val w = if (old != null) {
            old.copy(wrongCount = old.wrongCount + 1, updatedAt = now, status = 0)
        } else {
            WrongBook(bankId, qid, 1, now, now, 0)
        }
        wrongs[k] = w
        scope.launch { dao?.upsertWrong(w) }
        return true
    }

    /**
     * Newest addedAt comes first, with ties broken by the latest updatedAt. Mastered entries are
     * left out.
     */
    fun wrongIds(bankId: String): List<String> {
        return wrongs.values
            .filter { it.bankId == bankId && it.status != 2 }
            .sortedWith(compareByDescending<WrongBook> { it.addedAt }.thenByDescending { it.updatedAt })
            .map { it.questionId }
    }

    /**
     * Includes mastered entries, and returns 0 when the question was never listed.
     */
    fun wrongCountOf(bankId: String, qid: String): Int =
        wrongs[key(bankId, qid)]?.wrongCount ?: 0

    fun wrongIdsBySource(bankId: String, source: String): List<String> =
        wrongs.values
            .filter { it.bankId == bankId && it.status != 2 && it.source == source }
            .sortedWith(compareByDescending<WrongBook> { it.addedAt }.thenByDescending { it.updatedAt })
            .map { it.questionId }

    /**
     * Reads states, not the wrong book, so it counts every wrong answer whatever the wrong-book
     * status or writeWrong. For example, threshold 2 with counts 3, 1 and 2 returns the ids with
     * 3, then 2.
     */
    fun wrongAtLeast(bankId: String, threshold: Int): List<String> {
        return states.values
            .filter { it.bankId == bankId && it.wrongCount >= threshold }
            .sortedByDescending { it.wrongCount }
            .map { it.questionId }
    }

    /**
     * Newest star first.
     */
    fun starIds(bankId: String): List<String> {
        return favs.values
            .filter { it.bankId == bankId }
            .sortedByDescending { it.createdAt }
            .map { it.questionId }
    }

    /**
     * Banks with no open entries are missing from the map rather than mapped to 0.
     */
    fun wrongCountByBank(): Map<String, Int> =
        wrongs.values.filter { it.status != 2 }.groupingBy { it.bankId }.eachCount()

    fun starCountByBank(): Map<String, Int> =
        favs.values.groupingBy { it.bankId }.eachCount()

    /**
     * Reads logs straight from the DAO rather than the maps, and returns all zeros when no DAO is
     * set. The totals and courses cover the current calendar year, while the streak uses every log
     * ever written.
     */
    suspend fun annualReport(): ReportData {
        val d = dao ?: return ReportData(0, 0, 0, 0, 0, 0, 0, emptyList())
        val now = System.currentTimeMillis()
        val cal = Calendar.getInstance()
        val year = cal.get(Calendar.YEAR)
        val logs = d.logsSince(yearStart(year))
        val graded = logs.count { it.graded == 1 }
        val correct = logs.count { it.correct == 1 }
        // LinkedHashMap keeps first-seen order. This only decides the order among courses with
        // equal counts, because sortedByDescending is stable.
        val byCourse = LinkedHashMap<String, MutableList<AnswerLog>>()
        for (l in logs) {
            // Logs whose bank Repo cannot find are grouped under one fixed fallback name.
            val b = Repo.bank(l.bankId)
            val name = b?.courseName ?: "其他"
            byCourse.getOrPut(name) { mutableListOf() }.add(l)
        }
        val courses = byCourse.map { it.key to it.value.size }.sortedByDescending { it.second }
        val allLogs = d.allLogs()
        // The sorted yyyyMMdd set lets activeDays be counted by a simple year-prefix match.
        val allDays = allLogs.map { dayStamp(it.answeredAt) }.toSortedSet()
        val streak = streakOf(allDays, dayStamp(now))
        val yearStamp = year.toString()
        val activeDays = allDays.count { it.startsWith(yearStamp) }
        // A whole-number percent rounded down; for example, 7 correct of 9 graded gives 77. It is
        // 0 when nothing was graded.
        val accuracy = if (graded == 0) 0 else correct * 100 / graded
        return ReportData(year, logs.size, graded, correct, accuracy, streak, activeDays, courses)
    }

    /**
     * clear() zeroes the milliseconds, which set() does not touch, giving local midnight on 1
     * January.
     */
    private fun yearStart(year: Int): Long {
        val c = Calendar.getInstance()
        c.clear()
        c.set(year, Calendar.JANUARY, 1, 0, 0, 0)
        return c.timeInMillis
    }

    /** 连续打卡天数；今天还没答题时从昨天起算 */
    private fun streakOf(days: Set<String>, today: String): Int {
        // Counts back from today while each day has activity; if today has none, counting starts
        // at yesterday instead. For example, with activity on the three days before today and none
        // today, the first loop gives 0 and the second returns 3.
        if (days.isEmpty()) return 0
        var n = 0
        var d = today
        while (days.contains(d)) {
            n++
            d = shiftDay(d, -1)
        }
        if (n == 0 && days.contains(shiftDay(today, -1))) {
            var n2 = 0
            var d2 = shiftDay(today, -1)
            while (days.contains(d2)) {
                n2++
                d2 = shiftDay(d2, -1)
            }
            return n2
        }
        return n
    }

    private fun shiftDay(stamp: String, delta: Int): String {
        val fmt = SimpleDateFormat("yyyyMMdd", Locale.US)
        val cal = Calendar.getInstance()
        cal.timeInMillis = fmt.parse(stamp)?.time ?: return stamp
        // Calendar.add rolls across month and year ends; for example, the first day of a month
        // steps back to the last day of the previous month.
        cal.add(Calendar.DATE, delta)
        return fmt.format(cal.time)
    }

    fun depth(bankId: String): DepthRecord? = depths[bankId]

    /**
     * The streak stays the same when lastDate is today, grows by one when lastDate is yesterday,
     * and resets to 1 otherwise. Rounds and the best score restart whenever todayDate differs from
     * today.
     */
    fun recordDepth(bankId: String, score: Int, date: String? = null): DepthRecord {
        val now = System.currentTimeMillis()
        val today = date ?: dayStamp(now)
        val yesterday = shiftDay(today, -1)
        val old = depths[bankId]
        val sameDay = old?.todayDate == today
        val streak = when {
            // For example, an old streak of 4 with lastDate yesterday gives 5, and a second round
            // later today keeps 5.
            old != null && old.lastDate == today -> old.streak
            old != null && old.lastDate == yesterday -> old.streak + 1
            else -> 1
        }
        val rec = DepthRecord(
            bankId = bankId,
            todayDate = today,
            todayRounds = if (sameDay) old!!.todayRounds + 1 else 1,
            todayBest = if (sameDay) maxOf(old!!.todayBest, score) else score,
            streak = streak,
            lastDate = today,
        )
        depths[bankId] = rec
        scope.launch { dao?.upsertDepth(rec) }
        return rec
    }

    /** 测深一轮结束：按界面进入时记下的日期 date（yyyyMMdd）记入当日轮次、最好成绩与连续天数。 */
    fun finishDepthRound(bankId: String, date: String, score: Int): DepthRecord = recordDepth(bankId, score, date)

    /**
     * The last line handed out, passed to JudgementRepo.wrongLine as the previous text. It is
     * shared across all banks.
     */
    private var lastJudgementText: String? = null

    /** 测深答题后的判词：按科目与题干关键词取一句，不与上一句重复；取不到科目或判词时为 null。 */
    fun depthJudgement(bankId: String, bank: BankInfo?, q: Question): JudgementLine? {
        // Prefers the bank passed in and falls back to Repo.bank. A blank line returns null and
        // leaves lastJudgementText unchanged.
        val subject = (bank ?: Repo.bank(bankId))?.courseName ?: return null
        return JudgementRepo.wrongLine(subject, q.content, lastJudgementText).takeIf { it.text.isNotBlank() }
            ?.also { lastJudgementText = it.text }
    }

    /**
     * Highest id first.
     */
    fun mockRecords(bankId: String): List<MockRecord> =
        mocks.filter { it.bankId == bankId }.sortedByDescending { it.id }

    fun mockRecord(id: Long): MockRecord? = mocks.firstOrNull { it.id == id }

    fun saveMockRecord(r: MockRecord) {
        mocks.add(r)
        scope.launch { dao?.upsertMockRecord(r) }
    }

    /**
     * Empties answers, the wrong book, positions and today's count in memory and in the database.
     * Favorites, depth records and mock records stay.
     */
    fun clear() {
        states.clear()
        wrongs.clear()
        progs.clear()
        todayCount = 0
        scope.launch {
            dao?.clearStates()
            dao?.clearWrong()
            dao?.clearProgress()
        }
    }

    /**
     * Also drops favorites. clear() has already queued its deletes, so the favorite delete runs
     * after them.
     */
    fun clearAll() {
        favs.clear()
        clear()
        scope.launch { dao?.clearFav() }
    }

    /**
     * Saves the level, not the scale, so fontScaleLevel returns the level while Settings gets the
     * mapped value.
     */
    fun setFontScaleLevel(level: Int) {
        sp.edit().putInt("fontScale", level).apply()
        Settings.fontScale = fontScaleValue(level)
    }

    fun fontScaleLevel(): Int = sp.getInt("fontScale", 2)

    fun setLineScaleLevel(level: Int) {
        sp.edit().putInt("lineScale", level).apply()
        Settings.lineScale = lineScaleValue(level)
    }

    fun lineScaleLevel(): Int = sp.getInt("lineScale", 1)

    fun setDarkMode(v: Int) {
        sp.edit().putInt("darkMode", v).apply()
        Settings.darkMode = v
    }

    fun setHighContrast(v: Boolean) {
        sp.edit().putBoolean("highContrast", v).apply()
        Settings.highContrast = v
    }

    fun highContrast(): Boolean = sp.getBoolean("highContrast", false)

    fun setDontRemindWordLookup(v: Boolean) {
        sp.edit().putBoolean("dontRemindWordLookup", v).apply()
    }

    fun dontRemindWordLookup(): Boolean =
        sp.getBoolean("dontRemindWordLookup", false)

    fun setPrevHintOff(v: Boolean) {
        sp.edit().putBoolean("prev_hint_off", v).apply()
    }

    fun prevHintOff(): Boolean =
        sp.getBoolean("prev_hint_off", false)

    fun setThemeMode(v: Int) {
        sp.edit().putInt("themeMode", v).apply()
        Settings.themeMode = v
    }

    fun themeMode(): Int = sp.getInt("themeMode", 0)

    fun setPlaySpeed(v: Float) {
        sp.edit().putFloat("playSpeed", v).apply()
        Settings.playSpeed = v
    }

    fun playSpeed(): Float = sp.getFloat("playSpeed", 1.0f)

    /**
     * true stores Long.MAX_VALUE, which extendVip treats as permanent.
     */
    fun setVip(v: Boolean) {
        sp.edit().putLong("vipExpire", if (v) Long.MAX_VALUE else 0L).apply()
        Settings.vipExpire = if (v) Long.MAX_VALUE else 0L
    }

    fun setVipUntil(epochMs: Long) {
        sp.edit().putLong("vipExpire", epochMs).apply()
        Settings.vipExpire = epochMs
    }

    /**
     * Extends from the later of now and the current expiry. For example, 10 days left plus 30 days
     * gives 40 days from now, while an expired membership restarts from now.
     */
    fun extendVip(durationMillis: Long) {
        // 到期时间过大视为永久会员，不再续期
        if (Settings.vipExpire >= Long.MAX_VALUE / 2) return
        val now = System.currentTimeMillis()
        val base = if (Settings.vipExpire > now) Settings.vipExpire else now
        val a = base + durationMillis
        // 相加溢出时封顶
        val ex = if (a < 0) Long.MAX_VALUE else a
        setVipUntil(ex)
    }

    /**
     * Stored as one JSON string under mockSession, which mockSession() reads back.
     */
    fun saveMockSession(s: MockSession) {
        val json = JSONObject()
        json.put("bankId", s.bankId)
        json.put("startTs", s.startTs)
        json.put("questionIds", JSONArray(s.questionIds))
        val c = JSONObject()
        for ((k, v) in s.chosen) c.put(k, v)
        json.put("chosen", c)
        json.put("paperId", s.paperId)
        sp.edit().putString("mockSession", json.toString()).apply()
    }

    /**
     * Any parse failure gives null rather than a partial session. Missing lists or maps come back
     * empty, and a missing paperId comes back as an empty string.
     */
    fun mockSession(): MockSession? {
        val raw = sp.getString("mockSession", null) ?: return null
        return try {
            val j = JSONObject(raw)
            val arr = j.optJSONArray("questionIds")
            val qids = ArrayList<String>()
            if (arr != null) for (i in 0 until arr.length()) qids.add(arr.optString(i))
            val cj = j.optJSONObject("chosen")
            val map = HashMap<String, String>()
            if (cj != null) for (k in cj.keys()) map[k] = cj.optString(k)
            MockSession(
                bankId = j.optString("bankId"),
                startTs = j.optLong("startTs"),
                questionIds = qids,
                chosen = map,
                paperId = j.optString("paperId", ""),
            )
        } catch (e: Exception) {
            null
        }
    }

    fun clearMockSession() {
        sp.edit().remove("mockSession").apply()
    }

    /**
     * Closes the shared database, empties every map and resets todayCount, then runs init again,
     * which reopens the database, reloads all rows and takes a new day stamp.
     */
    fun reload(ctx: Context) {
        UserDb.closeInstance()
        db = null
        dao = null
        states.clear()
        wrongs.clear()
        favs.clear()
        progs.clear()
        depths.clear()
        mocks.clear()
        todayCount = 0
        init(ctx)
    }
}
