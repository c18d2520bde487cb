/*
 * Drives the app through App to check local data end to end: progress, stars and mock records
 * surviving a restart, backup and restore, clearing, reading settings, and the annual report card.
 * Most tests write state straight through Progress, wait with flush so its IO writes reach the
 * database, then restart to check what the next launch loads. The later tests check the grading
 * and wrong-status rules on the Room database itself. starCurrent is shared with other tests that
 * need to star the open question.
 */
package com.velrerel.quizbank

import androidx.compose.ui.test.filter
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onChildren
import androidx.compose.ui.test.onParent
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.MediaStore
import java.io.File
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.velrerel.quizbank.data.Backup
import com.velrerel.quizbank.data.Progress
import com.velrerel.quizbank.data.Settings
import com.velrerel.quizbank.data.db.Grade
import com.velrerel.quizbank.data.db.MockRecord
import com.velrerel.quizbank.data.db.judge
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowToast

/** Issue 3: local data — progress kept across starts, backup/restore, clear, reading settings, annual report. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w360dp-h1200dp")
class DataTest {
    @get:Rule
    val app = App()

    private val eng = "gold1000-eng"

    /** Opens one question in the quiz, with the first-time guide and the word-lookup reminder already seen. */
    private fun openQuestion(qid: String) {
        // Both flags are set before navigating, so no first-time overlay covers the question and
        // "上一题" can show.
        app.prefs("quiz").edit().putBoolean("guide_shown", true).commit()
        Progress.setDontRemindWordLookup(true)
        // The route has the form quiz/{bank}/search/qid/{id}, so it opens that one question
        // without any list in front of it.
        app.navigate("quiz/$eng/search/qid/$qid")
        app.waitUntil { app.shows("上一题") }
    }

    /** Lets the IO writes of Progress reach the database. */
    private fun flush() = app.settle(600)

    @Test
    fun progressLastsAcrossRestart() {
        openQuestion("eng001")
        // Progress.ans records the chosen letter "B" and a wrong answer, which gives the wrong
        // status 0 checked after the restart.
        app.click("B")                         // wrong: the key is D
        app.waitUntil { app.shows("正确答案") }
        starCurrent(app)
        assertEquals("已收藏", ShadowToast.getTextOfLatestToast())
        // The mock record goes straight to Progress with no exam run, so after the restart
        // mockRecords(eng) should have exactly one entry.
        Progress.saveMockRecord(MockRecord(bankId = eng, courseName = "航海英语", paperId = "", paperName = "模拟考试",
            score = 1.0, fullScore = 2.0, rate = 50, elapsedMs = 1000, wrongCount = 1, unanswered = 0, totalCount = 2,
            judgeMain = "", judgeSub = "", timestamp = 1L))
        flush()
        // The restart drops every in-memory guard and cache, so each assertion below reads what
        // was stored on disk.
        app.restart()
        assertEquals("B", Progress.ans(eng, "eng001")?.chosen)
        assertEquals(0, Progress.wrongStatus(eng, "eng001"))
        assertTrue(Progress.isStarred(eng, "eng001"))
        assertEquals(1, Progress.mockRecords(eng).size)
        app.click("我的")
        assertTrue(app.texts().toString(), app.shows("1 道"))
        app.settle()
    }

    @Test
    fun backupListAndRestore() {
        Progress.answer(eng, "eng001", "chapter", "D", "D")
        flush()
        app.click("我的")
        app.click("数据备份")
        // The backup runs in the background, so the test waits for the toast that starts with
        // "已备份" before it answers again.
        assertTrue(app.waitUntil { ShadowToast.getTextOfLatestToast()?.startsWith("已备份") == true })
        // This answer comes after the backup, so restoring that backup must remove it.
        Progress.answer(eng, "eng002", "chapter", "C", "A")
        flush()
        app.click("从备份恢复")
        app.waitUntil { app.shows(".db") }
        val name = Backup.list(app.ctx).single().name
        app.click(name, substring = true)
        assertTrue(app.waitUntil { ShadowToast.getTextOfLatestToast() == "已恢复：$name" })
        assertNotNull(Progress.ans(eng, "eng001"))
        assertEquals(null, Progress.ans(eng, "eng002"))
        // -1 means no wrong record at all, not just a question moved out of the wrong list.
        assertEquals(-1, Progress.wrongStatus(eng, "eng002"))
        app.settle()
    }

    @Test
    fun clearLocalDataAfterConfirmation() {
        // Key C with choice A is wrong, which makes wrongCount() 1 until the data is cleared.
        Progress.answer(eng, "eng002", "chapter", "C", "A")
        Progress.toggleStar(eng, "eng003")
        app.click("我的")
        app.click("清空本地数据")
        assertTrue(app.shows("清空本地数据？"))
        // Cancelling must leave the data as it was, so the wrong count is still 1.
        app.click("取消")
        assertEquals(1, Progress.wrongCount())
        app.click("清空本地数据")
        app.click("清空")
        assertEquals(0, Progress.wrongCount())
        assertEquals(0, Progress.starredCount())
        assertEquals(0, Progress.total().done)
        flush()
        // After the restart the counts are still 0, which shows the clear reached the files and
        // not only memory.
        app.restart()
        assertEquals(0, Progress.total().done)
        assertEquals(0, Progress.starredCount())
    }

    @Test
    fun readingSettingsAreStoredAndShapeTheQuiz() {
        app.click("我的")
        app.click("阅读设置")
        assertEquals("reading", app.route())
        // The third radio button sets themeMode to 2.
        app.compose.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.RadioButton))[2].performClick() // 护眼
        app.compose.onNode(isToggleable()).performClick()
        // Level 4 should be stored as a font scale of 1.3f, and line level 2 as 1.25f.
        Progress.setFontScaleLevel(4)                 // the slider's end stop
        Progress.setLineScaleLevel(2)
        assertEquals(2, Settings.themeMode)
        assertTrue(Settings.highContrast)
        app.restart()
        assertEquals(2, Settings.themeMode)
        assertTrue(Settings.highContrast)
        assertEquals(1.3f, Settings.fontScale)
        assertEquals(1.25f, Settings.lineScale)
        app.navigate("reading")
        assertTrue(app.shows("特大"))
        assertTrue(app.shows("宽松"))
        openQuestion("eng001")
        val size = app.compose.onNode(hasText("A sudden fall", substring = true), useUnmergedTree = true)
            .fetchSemanticsNode().let { it.size.height }
        // Font level 0 is set on the main thread while the question stays open, so the same text
        // node is measured again at the smallest size.
        app.scenario.onActivity { Progress.setFontScaleLevel(0) }
        app.settle()
        val small = app.compose.onNode(hasText("A sudden fall", substring = true), useUnmergedTree = true)
            .fetchSemanticsNode().let { it.size.height }
        assertTrue("$size > $small", size > small)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the card is drawn and encoded as on a device
    fun annualReportCountsAnswersAndSavesItsCard() {
        // One right answer (D, D) and one wrong one (C, A): 2 answered this year and 1 of 2 right,
        // which the report shows as 50%.
        Progress.answer(eng, "eng001", "chapter", "D", "D")
        Progress.answer(eng, "eng002", "chapter", "C", "A")
        flush()
        app.click("我的")
        app.click("年度学习报告")
        assertTrue(app.waitUntil { app.shows("年度做题") })
        val t = app.texts()
        // texts() is in layout order, so the count is the text just before its label.
        assertEquals("2", t[t.indexOf("年度做题") - 1])
        assertTrue(app.shows("50%"))
        assertTrue(app.shows("航海英语"))
        // Robolectric has no media provider: the stand-in takes MediaStore's first new row and its stream
        val media = shadowOf(app.activity.contentResolver)
        // With insert ids starting at 0, the first inserted image row is expected at
        // EXTERNAL_CONTENT_URI/1, so the registered stream collects the card's bytes.
        media.setNextDatabaseIdForInserts(0)
        val png = java.io.ByteArrayOutputStream()
        media.registerOutputStream(Uri.parse("${MediaStore.Images.Media.EXTERNAL_CONTENT_URI}/1"), png)
        app.click("保存报告卡片到相册")
        val saved = ShadowToast.getTextOfLatestToast()
        assertTrue(saved, saved.startsWith("报告卡片已保存：Pictures/年度学习报告_"))
        val row = media.insertStatements.last().contentValues
        assertEquals(saved.substringAfter("Pictures/"), row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))
        assertEquals("image/png", row.getAsString(MediaStore.MediaColumns.MIME_TYPE))
        val bytes = png.toByteArray()
        // A PNG file starts with byte 0x89 and then the letters PNG, so bytes 1 to 3 read "PNG".
        assertEquals("PNG", String(bytes, 1, 3))
        val card = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        assertEquals(720, card.width); assertEquals(1080, card.height)
        val gold = android.graphics.Color.parseColor("#D3AC63")
        assertEquals(gold, card.getPixel(280, 535)); assertEquals(gold, card.getPixel(560, 535))  // the one course's full bar
        assertNotEquals(gold, card.getPixel(590, 535))  // it ends before the count
        assertTrue(app.compose.onAllNodes(hasContentDescription("报告卡片预览")).fetchSemanticsNodes().isNotEmpty())
    }

    // ---- rules under them, on the real Room database ----

    @Test
    fun gradingWrongStatusFavouriteAndTodayCount() {
        // " d" against "D" counts as correct, so the choice is trimmed and compared without case,
        // while a blank choice is ungraded.
        assertEquals(Grade.CORRECT, judge(" d", "D"))
        assertEquals(Grade.WRONG, judge("D", "A"))
        assertEquals(Grade.UNGRADED, judge(" ", "A"))
        val today = Progress.today()
        // The key comes before the chosen letter: key C with choice A returns WRONG and sets wrong
        // status 0.
        assertEquals(Grade.WRONG, Progress.answer(eng, "eng010", "x", "C", "A"))
        assertEquals(0, Progress.wrongStatus(eng, "eng010"))
        Progress.answer(eng, "eng010", "x", "C", "C")
        assertEquals(1, Progress.wrongStatus(eng, "eng010"))
        // Each further correct answer raises the status by one, and at 2 the question no longer
        // counts in wrongCount(eng).
        Progress.answer(eng, "eng010", "x", "C", "C")
        assertEquals(2, Progress.wrongStatus(eng, "eng010"))
        assertEquals(0, Progress.wrongCount(eng))
        Progress.answer(eng, "eng010", "x", "C", "B")           // wrong again: back to new
        assertEquals(0, Progress.wrongStatus(eng, "eng010"))
        Progress.answer(eng, "eng011", "x", "B", "A", writeWrong = false)
        assertEquals(-1, Progress.wrongStatus(eng, "eng011"))
        // Five answers were graded since today was read (eng010 four times, eng011 once), and
        // writeWrong = false still counts toward today.
        assertEquals(today + 5, Progress.today())
        Progress.answer(eng, "eng-r1", "x", "", "anything")      // ungraded: not counted once reloaded
        assertTrue(Progress.toggleStar(eng, "eng010"))
        assertFalse(Progress.toggleStar(eng, "eng010"))
        assertTrue(Progress.toggleStar(eng, "eng011"))
        flush()
        app.restart()
        assertEquals(today + 5, Progress.today())
        assertEquals(0, Progress.wrongStatus(eng, "eng010"))
        // wrongCountOf still holds 2 after the status went back to 0, so the two misses of eng010
        // survive the reset.
        assertEquals(2, Progress.wrongCountOf(eng, "eng010"))
        // eng010 was starred and then unstarred, so only eng011 is left.
        assertEquals(listOf("eng011"), Progress.starIds(eng))
        assertFalse(Progress.ans(eng, "eng-r1")!!.graded)
    }

    @Test
    fun backupWithNoBackupsAndRestoreOfABadFile() {
        assertTrue(Backup.list(app.ctx).isEmpty())
        app.click("我的")
        app.click("从备份恢复")
        assertTrue(app.waitUntil { app.shows("还没有备份文件") })
        // x.db sits in the backup folder while the restore below targets missing.db, a file that
        // does not exist there.
        val bad = java.io.File(Backup.backupDir(app.ctx), "x.db").apply { writeText("not a db") }
        Progress.answer(eng, "eng001", "chapter", "D", "D")
        flush()
        val msg = Backup.restore(app.ctx, java.io.File(bad.parentFile, "missing.db"))
        assertTrue(msg, msg.startsWith("恢复失败"))
        app.settle()
    }
}

/** Taps the star of the quiz's bottom bar (the icon button beside 纠错, which has no label of its own). */
internal fun starCurrent(app: App) {
    // The star button has no description of its own, so it is found as the second clickable child
    // of the parent of the "纠错" button.
    app.compose.onNode(hasContentDescription("纠错")).onParent().onChildren().filter(hasClickAction())[1].performClick()
    app.compose.waitForIdle()
}

