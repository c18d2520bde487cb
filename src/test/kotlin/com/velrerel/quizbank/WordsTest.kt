/*
 * These Robolectric tests drive the word-book screens through the App rule's Compose helpers and
 * also check the WordProgress spaced-repetition arithmetic directly. Most tests first seed
 * progress rows through the DAO, preferences or WordPrefs, then navigate and assert on the
 * on-screen texts, toasts and stored rows. Reads and writes that happen after a click are checked
 * inside waitUntil, which polls instead of asserting once. app.restart() is used to show that
 * preferences and favourites still hold after a relaunch.
 */
package com.velrerel.quizbank

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.velrerel.quizbank.data.SrsScheduler
import com.velrerel.quizbank.data.WordPrefs
import com.velrerel.quizbank.data.WordProgress
import com.velrerel.quizbank.data.WordState
import com.velrerel.quizbank.data.db.UserDb
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** Issue 5: the word books (home, study, review, exam, flash cards, self-made books, extras) and the SRS rules. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h1400dp")
class WordsTest {
    /**
     * Every test reaches the UI, the context, the preferences and navigation through this rule.
     */
    @get:Rule
    val app = App()

    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000. It is used for the SRS step
     * lengths and for overdue dates.
     */
    private val day = 86_400_000L
    private fun dao() = UserDb.get(app.ctx).dao()
    /**
     * Reads every progress row of the book and picks one by word, or gives null when the word has
     * no row yet. It is often polled inside waitUntil until a screen has written the row.
     */
    private fun row(book: String, word: String) = runBlocking { dao().wordProgressByBook(book) }.firstOrNull { it.word == word }
    /**
     * Upserts the row, so seeding a word that already has a row replaces that row. Tests call this
     * before navigating, so the screen loads the seeded state.
     */
    private fun store(p: WordProgress) = runBlocking { dao().upsertWordProgress(p.toRow()) }
    /**
     * Replaces the text of the first node that accepts text input, then waits for idle so the
     * filtered list is current. An empty string clears the filter.
     */
    private fun search(v: String) { app.compose.onAllNodes(hasSetTextAction())[0].performTextReplacement(v); app.compose.waitForIdle() }
    /** The text shown right after [label] (a label/value pair on screen). */
    private fun after(label: String): String { val t = app.texts(); return t[t.indexOf(label) + 1] }

    @Test
    fun wordHomeSwitchesBookShowsStatsSignsInAndSetsListenSelect() {
        // Four right answers graduate the word to REVIEW with a 3-day interval from time 0. Its
        // due time, 3 × 86,400,000 ms after the epoch, is long past, so the word counts as both
        // learned and due for review.
        store(WordProgress("daily2000", "weather").apply { answer(true, 0); answer(true, 0); answer(true, 0); answer(true, 0) })
        app.navigate("english")
        app.click("好的，开始学习")
        app.click("背单词")
        assertEquals("word_home/{book}", app.route())
        assertTrue(app.shows("航海高频2000词"))
        app.click("▾")
        app.click("日常交流2000词")
        // Switching books stores the chosen book id in the word_prefs file.
        assertEquals("daily2000", app.prefs("word_prefs").getString("word_last_book", null))
        app.click("学习模式")
        assertTrue(app.waitUntil { after("已学习 ") == "1" })
        assertTrue(app.shows("待复习 1"))

        // The first sign-in of the day grants one VIP day. A second tap only shows a different
        // toast and leaves the count at 1.
        app.click("每日签到")
        assertEquals("签到成功，获得 1 天 VIP", ShadowToast.getTextOfLatestToast())
        assertTrue(app.shows("今日已签到") && app.shows("累计 1 天"))
        app.click("今日已签到")
        assertEquals("今天已签到", ShadowToast.getTextOfLatestToast())
        assertEquals(1, app.prefs("word_prefs").getInt("word_sign_count", 0))

        // onNode demands exactly one match, so this screen must show exactly one toggleable node.
        app.compose.onNode(isToggleable()).performClick()
        assertFalse(WordPrefs.listenSelect)
        // The restart shows that both the switch and the last book are read back from storage.
        app.restart()
        assertFalse(WordPrefs.listenSelect)
        assertEquals("daily2000", WordPrefs.lastBookId)
    }

    @Test
    fun studyReviewExamAndFlashCardsMoveTheWordsOn() {
        // learn: the first new word, "see the word, pick its meaning"
        app.navigate("word/nautical2000/study")
        assertTrue(app.waitUntil { app.shows("第 1/4 关 · 看词选义") })
        assertTrue(app.shows("anchor"))
        // Picking the right meaning moves anchor from new to LEARNING.
        app.click("n. 锚")
        assertTrue(app.shows("下一题"))
        assertTrue(app.waitUntil { row("nautical2000", "anchor")?.state == "LEARNING" })
        app.click("下一题")
        assertTrue(app.shows("berth"))

        // review: anchor is due at once (first learning step 0 min); recall it and rate it known
        app.navigate("word/nautical2000/review")
        assertTrue(app.waitUntil { app.shows("查看释义") })
        assertTrue(app.shows("anchor"))
        app.click("查看释义")
        app.click("认识")
        // That is two right answers in a row: one from the study screen and one from this review.
        assertTrue(app.waitUntil { row("nautical2000", "anchor")?.consecutiveCorrect == 2 })
        // The second learning step is 10 minutes, measured from the time of the answer. Checking
        // against now plus 9 minutes leaves one minute of slack for the time that passes before
        // this line runs.
        assertTrue(row("nautical2000", "anchor")!!.nextReviewAt!! > System.currentTimeMillis() + 9 * 60_000L)

        // exam: "known" twice (the threshold) makes a word known; "unknown" starts it over
        app.navigate("word/primary/exam")
        // The primary book starts with 8 words.
        assertTrue(app.waitUntil { app.shows("剩 8 词 · 认识 2 次记为熟词") })
        app.click("认识")
        app.click("不认识")
        // Both answers take a word out of this round (8 − 2 = 6). The fam counters read ship 1 and
        // sea 0, so "unknown" resets a counter rather than lowering it.
        assertTrue(app.shows("剩 6 词"))
        assertEquals(1, WordPrefs.examFam("ship"))
        assertEquals(0, WordPrefs.examFam("sea"))
        app.navigate("word_home/primary")
        app.click("应试模式")
        assertTrue(app.waitUntil { after("已学习 ") == "1" })   // seen in the exam: ship
        assertTrue(app.shows("待复习 1"))                      // seen and not yet known: ship
        app.navigate("word/primary/examreview")
        // Only ship was seen without being known, so the review round holds just that word. One
        // more "known" brings it to the threshold of 2.
        assertTrue(app.waitUntil { app.shows("剩 1 词") })
        assertTrue(app.shows("ship"))
        app.click("认识")
        assertTrue(app.shows("本组完成（1 词）"))
        assertTrue(WordPrefs.isKnown("ship"))

        // a self-made book reviews in its own mode
        app.navigate("word_home/self1")
        app.click("学习模式")
        app.click("开始复习")
        // The self-made book opens the review route with mode "selfreview", which is read from the
        // current back-stack entry.
        assertEquals("selfreview", app.nav().currentBackStackEntry?.arguments?.getString("mode"))

        // ten words in progress fill a group: no new word is looked at, so the breakpoint stays
        for (e in com.velrerel.quizbank.ui.loadWordsForBook("daily2000", app.ctx).take(10)) {
            // Each word gets one right answer, so it is LEARNING and due at once, and is also
            // marked known.
            store(WordProgress("daily2000", e.word).apply { answer(true, 0) }); WordPrefs.markKnown(e.word)
        }
        app.navigate("word/daily2000/study")
        assertTrue(app.waitUntil { app.shows("本组完成") })
        // The study breakpoint for daily2000 has not moved from 0.
        assertEquals(0, WordPrefs.studyIndex("daily2000"))

        // plain flash cards over the whole dictionary
        app.navigate("word")
        assertTrue(app.waitUntil { app.shows("学习 · 第 1 / 10 个") })
        app.click("认识")
        assertTrue(app.shows("学习 · 第 2 / 10 个"))
        // Plain flash cards store their progress under the book id "all".
        assertTrue(app.waitUntil { runBlocking { dao().wordProgressByBook("all") }.any { it.state == "LEARNING" } })
    }

    @Test
    fun selfMadeBooksSearchAddSortDeleteImportAndClear() {
        app.navigate("word_self_bank")
        assertTrue(app.shows("背词、查词时点「生词本」标记的单词都在这里。"))
        app.click("单词本1")
        for (w in listOf("ship", "hawser", "anchor")) {
            search(w)
            // The "+" button only appears once the search has a result, so the test polls for it
            // before clicking.
            assertTrue(app.waitUntil { app.compose.onAllNodes(hasText("+")).fetchSemanticsNodes().isNotEmpty() })
            app.click("+")
            assertEquals("已加入「单词本1」", ShadowToast.getTextOfLatestToast())
        }
        search("")
        // Clearing the search shows the whole book: 3 added words.
        assertTrue(app.shows("单词本1（3 词）"))
        fun order() = app.texts().filter { it in setOf("anchor", "hawser", "ship") }
        // The default order here is alphabetical. After sorting by "考频", only the last place
        // (hawser) is asserted.
        assertEquals(listOf("anchor", "hawser", "ship"), order())
        app.click("考频")
        assertEquals(listOf("hawser"), order().takeLast(1))

        app.click("选择")
        app.click("anchor"); app.click("ship")
        app.click("删除选中(2)")
        // Deleting the selection takes three confirmations before the toast appears.
        repeat(3) { app.click("确定") }
        assertEquals("已删除 2 词", ShadowToast.getTextOfLatestToast())
        // favsOf(1) is the set of 单词本1. Only hawser is left after anchor and ship were deleted.
        assertEquals(setOf("hawser"), WordPrefs.favsOf(1))

        app.click("初级必会词汇")
        assertTrue(app.waitUntil { ShadowToast.getTextOfLatestToast() == "已导入 8 词" })
        // 1 + 8 imported = 9, so none of the 8 primary words was already in the book.
        assertTrue(app.shows("单词本1（9 词）"))

        app.click("清空收藏")
        app.click("确定")
        assertEquals("已清空「单词本1」", ShadowToast.getTextOfLatestToast())
        assertTrue(WordPrefs.favsOf(1).isEmpty())
        app.restart()
        // The emptied book stays empty after a restart.
        assertTrue(WordPrefs.favsOf(1).isEmpty())
    }

    @Test
    fun renameASelfMadeBook() {
        app.navigate("word_self_bank")
        // This clicks the second node whose text is "重命名".
        app.compose.onAllNodes(hasText("重命名"))[1].performClick()
        assertTrue(app.texts().contains("重命名（显示名）"))
        app.type("显示名", "  船艺词 ")
        app.click("确定")
        // The padded input "  船艺词 " is stored trimmed.
        assertEquals("船艺词", WordPrefs.selfNameOf(1))
        assertFalse(app.texts().contains("重命名（显示名）"))
        assertTrue(app.shows("船艺词"))
        app.restart()
        // The new name is persisted under the preference key selfName1.
        assertEquals("船艺词", app.prefs("word_prefs").getString("selfName1", null))
        app.navigate("word_self_bank")
        assertTrue(app.shows("船艺词"))
    }

    @Test
    fun favouritesReportAndMasteredWordsOfABook() {
        val now = System.currentTimeMillis()
        // Seeds one word in each state. berth is MASTERED, bow is in REVIEW and was due a day ago,
        // and stern has one right answer at now, so it is LEARNING and due at now.
        store(WordProgress("nautical2000", "berth").apply { state = WordState.MASTERED; intervalDays = 131.7 })
        store(WordProgress("nautical2000", "bow").apply { state = WordState.REVIEW; intervalDays = 3.0; nextReviewAt = now - day })
        store(WordProgress("nautical2000", "stern").apply { answer(true, now) })
        WordPrefs.toggleFav("anchor")
        WordPrefs.markKnown("pilot")

        app.navigate("word_fav/nautical2000")
        assertTrue(app.waitUntil { app.shows("生词本（1 词）") })
        assertTrue(app.shows("熟词本（1 词）") && app.shows("pilot"))
        app.click("移出")
        assertTrue(app.shows("生词本（0 词）"))
        assertFalse(WordPrefs.isFav("anchor"))

        app.navigate("word_report/nautical2000")
        assertTrue(app.waitUntil { app.shows("总词数") })
        // The report counts 18 words in nautical2000. 待复习 is 2 because bow is overdue and stern's
        // first learning step of 0 puts it due at now.
        assertEquals("18", after("总词数"))
        assertEquals("1", after("学习中"))
        assertEquals("1", after("复习中"))
        assertEquals("1", after("已掌握"))
        assertEquals("2", after("待复习"))

        app.navigate("word_mastered/nautical2000")
        assertTrue(app.waitUntil { app.shows("已掌握（1 词）") })
        assertTrue(app.shows("berth"))
    }

    @Test
    fun srsLearningStepsGraduateReviewIntervalsGrowAndLapsesShrinkThem() {
        val p = WordProgress("b", "w")
        val t = 1_000_000L
        // A fresh progress is due at any time.
        assertTrue(p.isDue(t))
        // learning ladder 0 / 10 min / 1 day, the 4th right answer graduates with a 3-day interval
        val steps = listOf(0L, 10 * 60_000L, day)
        // Answers 1 to 3 schedule the word at t + 0, then t + 10 min, then t + 1 day, and it stays
        // LEARNING.
        for (s in steps) { p.answer(true, t); assertEquals(WordState.LEARNING, p.state); assertEquals(t + s, p.nextReviewAt) }
        p.answer(false, t)
        // A wrong answer in learning resets the streak to 0 and makes the word due at t again.
        assertEquals(0, p.consecutiveCorrect); assertEquals(t, p.nextReviewAt); assertEquals(WordState.LEARNING, p.state)
        // Starting from 0, the 4th right answer in a row graduates the word.
        repeat(4) { p.answer(true, t) }
        assertEquals(WordState.REVIEW, p.state)
        assertEquals(3.0, p.intervalDays, 1e-9)
        assertEquals(t + 3 * day, p.nextReviewAt)
        // reviews: 3 → 7.5 → 19.1 → 49.7 → 131.7 days (≥ 100: mastered, never due)
        val expect = listOf(7.5, 19.1, 49.7)
        // The interval ratios are 7.5/3 = 2.5, 19.1/7.5 ≈ 2.55 and 49.7/19.1 ≈ 2.6, so the growth
        // factor rises with each success.
        for (d in expect) { p.answer(true, t); assertEquals(d, p.intervalDays, 1e-9); assertEquals(WordState.REVIEW, p.state) }
        val lapse = WordProgress("b", "x").apply { state = WordState.REVIEW; intervalDays = 7.5 }
        lapse.answer(false, t)
        // A lapse halves the interval (7.5 / 2 = 3.75, shown as 3.8), sets the ease to 2.3 and
        // makes the word due in one day.
        assertEquals(3.8, lapse.intervalDays, 1e-9); assertEquals(2.3, lapse.easeFactor, 1e-9); assertEquals(t + day, lapse.nextReviewAt)
        p.answer(true, t)
        // 49.7 → 131.7 days crosses 100, so the word becomes MASTERED. It then has no due time and
        // is not due even at Long.MAX_VALUE.
        assertEquals(WordState.MASTERED, p.state); assertNull(p.nextReviewAt); assertFalse(p.isDue(Long.MAX_VALUE))
        p.answer(false, t)
        // A wrong answer does not take a mastered word back out of MASTERED.
        assertEquals(WordState.MASTERED, p.state)

        // the scheduler keeps the states across a reload from the database
        val words = listOf("anchor", "berth", "bow")
        runBlocking {
            val s = SrsScheduler(dao()); s.load(app.ctx, "nautical2000", words)
            // New words come out in the order of the list passed to load. A count of 0 gives an
            // empty list.
            assertEquals(listOf("anchor", "berth"), s.newWords(2).map { it.word })
            assertEquals(emptyList<WordProgress>(), s.newWords(0))
            s.progressOf("anchor")!!.answer(true, t); s.save(s.progressOf("anchor")!!)
            // A second scheduler loads from the database and sees anchor's saved state. Anchor is
            // due at t because its first step is 0.
            val again = SrsScheduler(dao()); again.load(app.ctx, "nautical2000", words)
            assertEquals(WordState.LEARNING, again.progressOf("anchor")!!.state)
            assertEquals(listOf("anchor"), again.dueReviews(t).map { it.word })
            // new + learning covers all 3 words: berth and bow are still new, and anchor is
            // learning.
            assertEquals(3, again.stats().let { it.new + it.learning })
        }
    }
}
