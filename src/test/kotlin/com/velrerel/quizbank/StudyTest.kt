/*
 * Exercises the study side of the app on a tall 1200dp screen: search, subject and bank pages,
 * practice by chapter, paper and knowledge point, answering, favourites, the wrong book, word
 * lookup, mock exams, depth rounds, knots, formulas and the board tab. UI tests drive the app
 * through the App rule and then check the Progress and Repo objects directly. The rules section at
 * the end calls Repo, Progress, unitsOf and gradeMock without any UI. quizReady and skipGate
 * dismiss the quiz guide, the word-lookup reminder and the bank page's preparation card before the
 * tests tap the screens under them.
 */
package com.velrerel.quizbank

import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.percentOffset
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.velrerel.quizbank.data.Progress
import com.velrerel.quizbank.data.Repo
import com.velrerel.quizbank.data.Rich
import com.velrerel.quizbank.data.WordPrefs
import com.velrerel.quizbank.ui.gradeMock
import com.velrerel.quizbank.ui.unitsOf
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** Issue 4: home, question banks and practice. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w360dp-h1200dp")
class StudyTest {
    @get:Rule
    val app = App()

    /**
     * Id of the 航海英语 gold bank that most tests use.
     */
    private val eng = "gold1000-eng"

    /**
     * Marks the quiz guide as seen and turns off the word-lookup reminder, so neither dialog
     * covers a question.
     */
    private fun quizReady() {
        app.prefs("quiz").edit().putBoolean("guide_shown", true).commit()
        Progress.setDontRemindWordLookup(true)
    }

    /**
     * Matches by substring, since labels often carry counts, and puts every text on screen into
     * the failure message.
     */
    private fun waitFor(text: String) =
        assertTrue("no '$text' in ${app.texts()}", app.waitUntil { app.texts().any { text in it } })

    /** The bank page first shows the exam-preparation card: tap through it. */
    private fun skipGate() {
        waitFor("轻触任意处 · 跳过")
        app.click("轻触任意处 · 跳过")
    }

    @Test
    fun searchFromHomeAndOpenAHit() {
        quizReady()
        app.type("搜题目", "barometric")
        waitFor("航海英语 · 黄金1000-三副-航海英语")
        // substring = true lets the hit be clicked by the start of its question text.
        app.click("A sudden fall of barometric", substring = true)
        // route() returns the route pattern, not the filled-in arguments.
        assertEquals("quiz/{bankId}/{itemId}/{src}/{srcId}", app.route())
        waitFor("A sudden fall of barometric pressure")
        // Captures the NavController first, then pops back on the main thread through onActivity.
        app.nav().let { n -> app.scenario.onActivity { n.popBackStack() } }
        app.type("搜题目", "航速")
        // 航速 matches two formulas, which are reached through the 公式速查 link.
        waitFor("公式命中 · 2")
        app.click("公式速查 ›")
        assertEquals("formulas", app.route())
    }

    @Test
    fun browseSubjectsToABankPage() {
        app.click("航海英语")
        app.click("航海英语 · 黄金1000 与全部题库 ›")
        assertEquals("subject/{key}", app.route())
        waitFor("黄金1000-三副-航海英语")
        app.click("黄金1000-三副-航海英语")
        waitFor("开始刷题")
        app.click("开始刷题")
        skipGate()
        waitFor("总题数")
        // 80 is the bank's total question count, listed among the entry labels.
        for (t in listOf("80", "模拟考试", "测深", "章节练习", "真题密卷", "知识点练习", "错题本", "收藏练习", "薄弱知识点")) assertTrue(t, app.shows(t))
        app.click("薄弱知识点")
        waitFor("掌握")
    }

    @Test
    fun goldBankPage() {
        app.navigate("gold/collision")
        waitFor("黄金1000-二/三副-船舶操纵与避碰")
        assertTrue(app.shows("船舶操纵与避碰 · 27 题 · 已做 0"))
        app.click("开始刷题")
        assertEquals("bank/{bankId}", app.route())
        app.navigate("gold/cargo")
        // Cargo has no gold bank, so its page shows the not-yet-online notice.
        waitFor("该科黄金题库暂未上线")
    }

    @Test
    fun practiseChapterPaperKnowledgeAndContinue() {
        quizReady()
        app.navigate("sub/$eng/chapter")
        waitFor("航海气象与海洋")
        app.click("航海气象与海洋")
        waitFor("1 / 11")
        app.click("下一题"); app.click("下一题")
        waitFor("3 / 11")
        // Two presses of next leave position 2 in chapter e1; Progress.last is zero-based, as the
        // 3 / 11 display shows.
        assertEquals(2, Progress.last(eng, "e1"))
        app.navigate("sub/$eng/paper")
        waitFor("海事局适任考试冲刺密卷（第 2 套）")
        app.click("海事局适任考试冲刺密卷（第 2 套）")
        waitFor("1 / 46")
        app.navigate("sub/$eng/knowledge")
        waitFor("专业词汇")
        app.click("专业词汇")
        waitFor("1 / 21")
        app.click("下一题")
        // settle lets the position be saved before the restart, and continue-learning then reopens
        // the knowledge point at its second question.
        app.settle()
        app.restart()
        waitFor("继续学习 · 航海英语")
        app.click("继续学习 · 航海英语")
        waitFor("2 / 21")
    }

    @Test
    fun answerAQuestion() {
        quizReady()
        app.navigate("quiz/$eng/chapter/chapter/e1")
        waitFor("1 / 11")
        app.click("B")                                  // key D
        waitFor("正确答案")
        assertTrue(app.shows("气压骤降是低压"))
        assertTrue(app.texts().toString(), app.shows("相似题"))
        assertFalse(Progress.ans(eng, "eng001")!!.correct)
        // A wrong answer enters the wrong book with status 0.
        assertEquals(0, Progress.wrongStatus(eng, "eng001"))
        app.click("下一题")
        waitFor("2 / 11 · 已做 1")
        app.click("C")                                  // eng002 key C: right, moves on by itself
        waitFor("3 / 11 · 已做 2")
        app.click("上一题")
        waitFor("2 / 11")
        app.compose.onNode(hasContentDescription("题卡")).performClick()
        waitFor("答题卡")
        // Tapping 5 on the answer card jumps to the fifth question, which is saved below as index
        // 4.
        app.click("5")
        waitFor("5 / 11")
        app.settle()
        app.restart()
        assertTrue(Progress.ans(eng, "eng002")!!.correct)
        assertEquals(4, Progress.last(eng, "e1"))
    }

    @Test
    fun starAndPractiseFavourites() {
        quizReady()
        app.navigate("quiz/$eng/search/qid/eng003")
        waitFor("上一题")
        starCurrent(app)
        assertEquals("已收藏", ShadowToast.getTextOfLatestToast())
        app.navigate("pick/star")
        waitFor("黄金1000-三副-航海英语")
        assertTrue(app.shows("1 道"))
        app.click("黄金1000-三副-航海英语")
        waitFor("收藏夹")
        assertTrue(app.shows("Buys Ballot"))
    }

    @Test
    fun wrongBookPractiseMasterAndClear() {
        quizReady()
        app.navigate("quiz/$eng/chapter/chapter/e1")
        waitFor("1 / 11")
        app.click("B")                                  // eng001 key D: wrong
        waitFor("正确答案")
        app.click("下一题")
        waitFor("2 / 11")
        app.click("A")                                  // eng002 key C: wrong
        app.navigate("bank/$eng")
        skipGate()
        waitFor("错题本")
        app.click("错题本")
        assertEquals("wrongbook/{bankId}", app.route())
        // The two wrong answers above give 2 entries.
        waitFor("2 道")
        app.click("练错题")
        waitFor("错题本")
        waitFor("1 / 2")
        app.click("C")                                  // eng002 again, this round: its key moves it 新错题 → 复习中
        // Status codes seen here: 0 new, 1 reviewing, 2 mastered.
        assertEquals(1, Progress.wrongStatus(eng, "eng002"))
        app.click("标记掌握")
        assertEquals(2, Progress.wrongStatus(eng, "eng002"))
        app.scenario.onActivity { app.nav().popBackStack() }
        app.compose.waitForIdle()
        // Once eng002 is mastered it leaves the list, which leaves eng001 as 1 道.
        waitFor("1 道")
        app.click("全选")
        app.click("标记已掌握")
        assertEquals("已标记 1 道为已掌握", ShadowToast.getTextOfLatestToast())
        // wrongCount counts only entries that are not mastered, so it drops to 0 once the last one
        // is marked.
        assertEquals(0, Progress.wrongCount(eng))
        waitFor("0 道")
        app.settle()
        app.restart()
        app.navigate("wrongbook/$eng")
        // The empty wrong book survives the restart.
        waitFor("0 道")
        assertEquals(0, Progress.wrongCount(eng))
    }

    @Test
    fun tapAWordAndAddItToTheWordBook() {
        app.prefs("quiz").edit().putBoolean("guide_shown", true).commit()
        app.navigate("quiz/$eng/search/qid/eng005")
        waitFor("点词查词")
        app.click("不再提醒")
        // Presses the first of the nodes containing 知道了.
        app.compose.onAllNodes(hasText("知道了", substring = true))[0].performClick()
        // useUnmergedTree reaches the text node itself; the tap at 1% across and 10% down falls on
        // its first word.
        app.compose.onNode(hasText("Fog formed", substring = true), useUnmergedTree = true)
            .performTouchInput { click(percentOffset(0.01f, 0.1f)) }
        waitFor("加入生词本")
        assertTrue(app.texts().any { "fog" in it || "Fog" in it })
        app.click("加入生词本")
        // Either case is accepted, since this test does not fix the stored form of the word.
        assertTrue(WordPrefs.isFav("Fog") || WordPrefs.isFav("fog"))
    }

    @Test
    fun bankMockExam() {
        app.navigate("bank/$eng")
        skipGate()
        waitFor("模拟考试")
        app.click("模拟考试")
        waitFor("模拟考试仅对 VIP 开放")
        app.click("知道了")
        // A vipExpire one day ahead (86,400,000 ms) makes the account VIP after the restart.
        app.prefs("settings").edit().putLong("vipExpire", System.currentTimeMillis() + 86_400_000L).commit()
        app.restart()
        app.prefs("quiz").edit().putBoolean("guide_shown", true).commit()
        Progress.setDontRemindWordLookup(true)
        app.navigate("bank/$eng")
        skipGate()
        waitFor("模拟考试")
        app.click("模拟考试")
        assertEquals("mock/{bankId}", app.route())
        // 92 units come from 80 questions, 4 of which have four sub-questions each: 76 + 4 × 4 =
        // 92.
        waitFor("1 / 92 · 已答 0")
        val t = app.texts()                           // a letter that is no key of the question on screen
        // Finds the questions on screen by the first 40 plain-text chars of their content,
        // counting only prefixes longer than 8, and collects their keys and sub-question keys.
        val keys = Repo.questions(app.ctx, eng).filter { q -> Rich.plain(q.content).take(40).let { it.length > 8 && t.any { s -> it in s } } }
            .flatMap { q -> q.subs.map { it.answerKey } + q.answerKey }
        assertTrue(keys.isNotEmpty())
        // A letter outside every key makes this answer wrong.
        app.click(listOf("A", "B", "C", "D").first { it !in keys })
        app.settle(1500)
        waitFor("已答 1")
        app.restart()
        app.navigate("mock/$eng")
        // An unfinished mock survives the restart and is offered for resuming.
        waitFor("有未交卷的模拟")
        app.click("继续上次的模拟")
        waitFor("已答 1")
        app.click("交卷")
        waitFor("确认交卷")
        // Index 1 selects the second node labelled 交卷, the one in the confirmation.
        app.compose.onAllNodes(hasText("交卷"))[1].performClick()
        waitFor("满分 92")
        assertEquals(1, Progress.mockRecords(eng).size)
        // Submitting does not fill the wrong book by itself; the one-click button below does.
        assertEquals(0, Progress.wrongCount(eng))
        app.click("一键加入错题本")
        waitFor("已加入 1 道")
        // The added question starts as a new wrong entry, with status 0.
        assertEquals(0, Progress.wrongStatus(eng, Progress.wrongIds(eng).single()))
        app.navigate("mockhistory/$eng")
        waitFor("共 1 次")
    }

    @Test
    fun depthRoundAndKnot() {
        app.navigate("depth/$eng")
        waitFor("测 深")
        app.click("继续测深")
        waitFor("1 / 15")
        // Fifteen questions: each is answered A, then 见底 is pressed on the last (i = 14) instead
        // of next.
        repeat(15) { i ->
            app.click("A")
            app.click(if (i == 14) "见底" else "下一题")
        }
        waitFor("再探一程")
        assertEquals(1, Progress.depth(eng)!!.todayRounds)
        assertEquals(1, Progress.depth(eng)!!.streak)
        assertEquals(15, Progress.bankStat(eng).done)       // the round's answers are recorded
        val t = app.texts()
        // The text right after 上次成绩 must be today's best as a percentage.
        assertEquals("${Progress.depth(eng)!!.todayBest}%", t[t.indexOf("上次成绩") + 1])
        app.navigate("knot")
        waitFor("绳上结")
        val knot = Progress.wrongIds(eng).first()           // answered A in the round, and wrong
        quizReady()
        app.click("第 1 题")
        // Answers the knot with its real key, which moves it to reviewing (status 1).
        app.click(Repo.index(app.ctx, eng)[knot]!!.answerKey)
        assertEquals(1, Progress.wrongStatus(eng, knot))
    }

    @Test
    fun formulaReferenceAndBoardTab() {
        app.navigate("formulas")
        waitFor("公式速查")
        assertTrue(app.shows("V = S / t"))
        app.type("搜索公式", "航速")
        waitFor("命中 · 2")
        app.scenario.onActivity { app.nav().popBackStack() }
        app.click("听力")
        assertEquals("board", app.route())
        waitFor("单句")
        val t = app.texts()
        // Each count is read from the text that follows its label.
        assertEquals("6 题", t[t.indexOf("单句") + 1])
        assertEquals("2 题", t[t.indexOf("朗读") + 1])
    }

    // ---- rules ----

    @Test
    fun mockFormatAndScore() {
        // Repo.init loads the banks without going through the UI.
        Repo.init(app.ctx)
        val paper = Repo.drawMock(app.ctx, eng)
        // A paper has 80 questions: 76 single ones and 4 with four sub-questions each.
        assertEquals(80, paper.size)
        assertEquals(76, paper.count { it.subs.isEmpty() })
        assertTrue(paper.filter { it.subs.isNotEmpty() }.all { it.subs.size == 4 })
        val coll = Repo.drawMock(app.ctx, "gold1000-coll")
        // The collision paper holds only type "1" questions, each with a key.
        assertTrue(coll.all { it.type == "1" && it.answerKey.isNotBlank() })
        val units = unitsOf(paper)
        assertEquals(92, units.size)
        val u = units.first()
        val u1 = units[1]
        // Picks the first letter that differs from unit 1's key, using the sub-question's key when
        // the unit is one.
        val wrong = listOf("A", "B", "C", "D").first { it != (u1.sub?.answerKey ?: u1.question.answerKey) }
        val r = gradeMock(units, mapOf(u.qid to u.question.answerKey, units[1].qid to wrong))
        // Only two units are answered, and the result has entries just for them: the first right,
        // the second wrong.
        assertEquals(mapOf(u.qid to true, units[1].qid to false), r)
    }

    @Test
    fun depthRecordAndStreak() {
        // recordDepth(bank, score, day): a second round on the same day adds a round and keeps the
        // best (60 then 40 gives 2 rounds, best 60); the next day raises the streak and resets
        // rounds and best (70 gives streak 2, 1 round, best 70); a skipped day restarts the streak
        // at 1.
        val a = Progress.recordDepth("b", 60, "20240301")
        assertEquals(1, a.streak); assertEquals(1, a.todayRounds)
        val b = Progress.recordDepth("b", 40, "20240301")
        assertEquals(1, b.streak); assertEquals(2, b.todayRounds); assertEquals(60, b.todayBest)
        val c = Progress.recordDepth("b", 70, "20240302")
        assertEquals(2, c.streak); assertEquals(1, c.todayRounds); assertEquals(70, c.todayBest)
        assertEquals(3, Progress.recordDepth("b", 10, "20240303").streak)
        assertEquals(1, Progress.recordDepth("b", 10, "20240305").streak)
    }

    @Test
    fun searchRules() {
        Repo.init(app.ctx)
        // A blank query finds nothing, and so does upper-case BAROMETRIC, so matching is
        // case-sensitive; the lower-case phrase finds only eng001.
        assertTrue(Repo.search(app.ctx, "  ").isEmpty())
        assertTrue(Repo.search(app.ctx, "BAROMETRIC").isEmpty())
        assertEquals(listOf("eng001"), Repo.search(app.ctx, "barometric pressure usually").map { it.questionId })
        // limit caps the results: a single letter matches many questions and 3 come back.
        assertEquals(3, Repo.search(app.ctx, "e", limit = 3).size)
    }

    @Test
    fun wrongBookStatusRules() {
        // addWrong returns true only when the entry is not already in the book.
        assertTrue(Progress.addWrong(eng, "eng001"))
        assertFalse(Progress.addWrong(eng, "eng001"))
        Progress.markMastered(eng, "eng001")
        assertEquals(0, Progress.wrongCount(eng))
        // Adding a mastered entry again counts as a second time wrong, so wrongCountOf reaches 2.
        assertTrue(Progress.addWrong(eng, "eng001"))
        assertEquals(2, Progress.wrongCountOf(eng, "eng001"))
        // Setting a status on an id that is not in the book adds nothing, and -1 marks it absent.
        Progress.setWrongStatus(eng, "nope", 2)
        assertEquals(-1, Progress.wrongStatus(eng, "nope"))
    }
}
