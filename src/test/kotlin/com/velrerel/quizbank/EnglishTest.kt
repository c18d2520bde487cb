/*
 * Checks the English part of the app: the one-time letter, the listening tree and quizzes,
 * speaking practice with favourites and deletions, pronunciation recording, the scored listening
 * mock, and the walkman service. Robolectric's ShadowMediaPlayer gives every source a 1000 ms
 * length, and its create listener collects each MediaPlayer into players, so a test can read which
 * file each player was given through sourceOf. The walkman test builds AudioPlayerService itself
 * from the intents the screen starts, and sends each later action to it by hand.
 */
package com.velrerel.quizbank

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.velrerel.quizbank.data.ListeningPrefs
import com.velrerel.quizbank.data.ListeningRepo
import com.velrerel.quizbank.data.Progress
import com.velrerel.quizbank.media.AudioPlayerService
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource

/** Issue 5: English home, listening, speaking, pronounce, listening mock, walkman. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // a missing option picture decodes to null, as on a device
class EnglishTest {
    /**
     * Each test gets a fresh install with consent and rank already stored, so the app opens on
     * home.
     */
    @get:Rule
    val app = App()

    /** Every MediaPlayer the app makes during the test, in order. */
    private val players = ArrayList<MediaPlayer>()

    /**
     * recordPlayers must run before the first player is created, or that player is neither listed
     * nor given a length.
     */
    private fun recordPlayers() {
        // MediaInfo(1000, 0) means 1000 ms long and no preparation delay, so the walkman's first
        // track ends after 1000 ms of looper time.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        ShadowMediaPlayer.setCreateListener { p, _ -> players += p }
    }

    /**
     * Robolectric's DataSource keeps the path in a private field; the result is null for a player
     * that was never given a source.
     */
    private fun sourceOf(p: MediaPlayer): String? = shadowOf(p).dataSource?.let { d ->
        DataSource::class.java.getDeclaredField("dataSource").apply { isAccessible = true }.get(d) as String }

    @Test
    fun englishHomeShowsItsLetterOnlyOnce() {
        app.click("大学")
        assertEquals("english", app.route())
        assertTrue(app.shows("一封写给海事学员的信"))
        app.click("好的，开始学习")
        assertFalse(app.shows("一封写给海事学员的信"))
        // The flag is kept in the "settings" preferences, which is why the letter is gone after
        // the restart.
        assertTrue(app.prefs("settings").getBoolean("english_letter_shown", false))
        assertTrue(app.waitUntil { app.shows("听力 21 题 · 会话 11 题") })
        app.restart()
        app.click("大学")
        assertEquals("english", app.route())
        assertFalse(app.shows("一封写给海事学员的信"))
        app.click("听力与会话")
        assertEquals("listening", app.route())
    }

    @Test
    fun listeningTreeQuizGoldenAndSelfListGradeAndCount() {
        app.navigate("listening")
        app.click("听力学习")
        assertEquals("listening_tree/{mode}", app.route())
        assertTrue(app.waitUntil { app.shows("航海英语听力") })
        assertTrue(app.shows("21 题"))
        assertFalse(app.shows("航海英语会话"))
        // The tree starts collapsed, so the first "展开" button has to be clicked before the chapter
        // row exists.
        app.compose.onAllNodes(hasContentDescription("展开"))[0].performClick()
        app.compose.waitForIdle()
        app.click("单句理解")
        assertEquals("listening_quiz/{chapterId}?idx={idx}", app.route())
        assertTrue(app.waitUntil { app.shows("第 1 / 6 题") })
        assertTrue(app.shows("What is the vessel doing?"))
        // "下一题" stays disabled until the question is answered.
        app.compose.onNode(hasText("下一题")).assertIsNotEnabled()
        // the right answer (A) opens the transcript and the next button
        app.click("Altering course to starboard")
        assertTrue(app.shows("原文：I am altering my course to starboard."))
        app.click("下一题")
        assertTrue(app.shows("第 2 / 6 题"))
        // a wrong answer is graded too (the transcript shows, the choice locks)
        app.click("To anchor")
        assertTrue(app.shows("原文：Reduce your speed"))
        // Clicking another option after grading changes nothing: the quiz stays on question 2.
        app.click("For the pilot to board")
        assertTrue(app.shows("第 2 / 6 题"))

        app.navigate("golden")
        assertTrue(app.waitUntil { app.shows("黄金会话题") && app.shows("第 1 / 11 题") })
        assertTrue(app.shows("朗读题"))

        app.navigate("listening_self/listening.jsonz/l03")
        assertTrue(app.waitUntil { app.shows("第 1 / 5 题") })
        assertTrue(app.shows("Where will the pilot board?"))
        app.click("At Number 2 anchorage")
        // Answering question 1 of 5 offers "下一题", not "完成".
        assertTrue(app.shows("完成").not() && app.shows("下一题"))
    }

    @Test
    fun speakingPracticeKeepsFavouritesDeletionsAndThePlaceAfterARestart() {
        app.navigate("gmdss")
        assertTrue(app.waitUntil { app.shows("跟读答案 · 2 题") })
        assertTrue(app.shows("听题口述 · 3 题"))
        assertTrue(app.shows("听题简答 · 6 题"))
        app.click("简答题")
        assertTrue(app.waitUntil { app.shows("第 1 / 6 题") })
        // Two clicks move to question 3, which gets the star; question 4, after the next click, is
        // the one deleted.
        app.click("下一题"); app.click("下一题")
        assertTrue(app.shows("How often is an abandon ship drill"))
        app.click("☆ 收藏")
        assertTrue(app.shows("★ 已收藏"))
        app.click("下一题")
        assertTrue(app.shows("What should you check before entering"))
        app.click("删除")
        assertEquals("已删除", ShadowToast.getTextOfLatestToast())
        // Going back should refresh the type list: 6 questions minus the deleted one is 5, with
        // the place kept at question 4.
        app.scenario.onActivity { app.nav().popBackStack() }
        app.settle()
        assertTrue(app.waitUntil { app.shows("听题简答 · 5 题") })
        assertTrue(app.shows("继续 · 第 4 题"))
        assertEquals("s03", app.prefs("listening").getString("lsn_last_speak_type", null))

        app.restart()
        app.navigate("gmdss")
        assertTrue(app.waitUntil { app.shows("继续 · 第 4 题") })
        app.click("继续 · 第 4 题")
        assertTrue(app.waitUntil { app.shows("第 4 / 5 题") })
        assertTrue(app.shows("What is the meaning of the signal PAN-PAN?"))

        app.navigate("speaking_type/fav")
        assertTrue(app.waitUntil { app.shows("收藏题") && app.shows("听题简答 · 1 题") })
        app.navigate("speaking_type/deleted")
        assertTrue(app.waitUntil { app.shows("删除题") })
        app.click("简答题")
        assertTrue(app.waitUntil { app.shows("What should you check before entering") })
        app.click("恢复")
        assertEquals("已恢复", ShadowToast.getTextOfLatestToast())
        assertFalse(ListeningPrefs.isDeleted("S0304"))
        // S0303 is the starred third question and S0304 the restored fourth one of type s03.
        assertTrue(ListeningPrefs.isFav("S0303"))
    }

    @Test
    fun pronounceRecordsASentenceAndPlaysItBesideTheOriginal() {
        recordPlayers()
        // The original audio is an 8-byte file at the path the route's audioFile=S0101.mp3 should
        // resolve to.
        val original = File(app.ctx.getExternalFilesDir(null), "english/listening/S0101.mp3").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(8)) }
        shadowOf(app.ctx as android.app.Application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        app.navigate("pronounce/" + Uri.encode("Let go the port anchor") + "?audioFile=S0101.mp3")
        assertTrue(app.shows("Let go the port anchor"))
        app.click("播放我的录音")
        assertEquals("请先录音", ShadowToast.getTextOfLatestToast())

        val t0 = System.currentTimeMillis()
        // The record button is the clickable node whose text is empty.
        app.compose.onNode(hasText("") and hasClickAction()).performClick()
        app.compose.waitForIdle()
        val t1 = System.currentTimeMillis()
        assertTrue(app.shows("录音中… 再点一下结束"))
        // Robolectric's recorder writes no file: put one where the take was named (a millisecond stamp)
        val dir = File(app.ctx.getExternalFilesDir(null), "pronounce")
        // A file is written for every millisecond from t0 to t1, so whichever stamp the recorder
        // used now exists as a .m4a.
        for (t in t0..t1) File(dir, "$t.m4a").writeBytes(ByteArray(8))
        app.click("■")
        assertEquals("已保存录音", ShadowToast.getTextOfLatestToast())
        assertTrue(app.shows("点按开始录音"))

        app.click("播放原音")
        app.click("播放我的录音")
        val played = players.map { sourceOf(it) }
        assertTrue(played.toString(), played.any { it == original.absolutePath })
        assertTrue(played.toString(), played.any { it != null && it.startsWith(dir.absolutePath) && it.endsWith(".m4a") })
        // The last two players, the original and the recording, are both in the STARTED state.
        assertTrue(players.takeLast(2).all { shadowOf(it).state == ShadowMediaPlayer.State.STARTED })
    }

    @Test
    fun listeningMockIsScoredStoredAndListed() {
        val data = ListeningRepo.load(app.ctx)
        app.navigate("mock")
        app.click("听力卷")
        assertTrue(app.waitUntil { app.shows("答完交卷") })
        var wrongOnce = false
        // The paper has 19 pages, and each iteration answers the question on screen, if there is
        // one, then goes on.
        repeat(19) {
            // A question is identified by its t3 text being on screen; l04 questions are skipped.
            val q = data.questions.firstOrNull { q -> q.type != "l04" && q.t3 != null && q.key != null && app.shows(q.t3!!) }
            if (q != null && q.key!!.length == 1) {
                val right = mapOf("A" to q.t4, "B" to q.t5, "C" to q.t6, "D" to q.t7)
                // Only the first l02 question is answered wrong, costing its 2 points: 42 - 2 =
                // 40.
                val pick = if (!wrongOnce && q.type == "l02") right.entries.first { it.key != q.key }.value!!.also { wrongOnce = true }
                    else right[q.key]!!
                app.click(pick)
            }
            app.compose.onAllNodes(hasText("下一题") or hasText("交卷"))[0].performClick()
            app.compose.waitForIdle()
        }
        // 6×2 + 5×3 + 6×2.5 = 42 in the sample paper, one single sentence (2) answered wrong
        assertTrue(app.texts().toString(), app.waitUntil { app.shows("40.0") })
        assertTrue(app.shows("满分 42 · 答对 16 / 19"))
        assertTrue(app.shows("乘风破浪"))
        val rec = Progress.mockRecords("listening").single()
        assertEquals(40.0, rec.score, 0.001)
        // 40 / 42 is about 0.952, stored as the rate 95.
        assertEquals(95, rec.rate)
        assertEquals(0, rec.unanswered)                 // the passages' material pages take no answer

        app.navigate("listening_mock_history")
        assertTrue(app.shows("听力卷 · 乘风破浪"))
        assertTrue(app.shows("40.0 / 42"))

        // the speaking paper can be submitted blank and reviewed question by question
        app.navigate("mock_quiz/false")
        assertTrue(app.waitUntil { app.shows("答完交卷") })
        app.click("答完交卷")
        assertTrue(app.shows("还需打磨"))
        app.click("逐题回顾")
        assertTrue(app.texts().toString(), app.shows("朗读题"))
    }

    @Test
    fun walkmanPlaysTheAudioFilesInOrderFromItsScreenAndNotification() {
        recordPlayers()
        val dir = File(app.ctx.getExternalFilesDir(null), "audio").apply { mkdirs() }
        val a = File(dir, "a1.mp3").apply { writeBytes(ByteArray(8)) }
        val b = File(dir, "a2.mp3").apply { writeBytes(ByteArray(8)) }
        // Both files get a length of 1000 ms, so playback of the first ends after 1000 ms of
        // looper time.
        for (f in listOf(a, b)) ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.absolutePath), ShadowMediaPlayer.MediaInfo(1000, 0))
        app.navigate("walkman")
        assertTrue(app.shows("共 2 首"))
        assertTrue(app.shows("1. a1") && app.shows("2. a2"))

        val sa = shadowOf(app.ctx as android.app.Application)
        // Clearing first makes nextStartedService return the intent sent by the "播放" click.
        sa.clearStartedServices()
        app.click("播放")
        val play = sa.nextStartedService
        assertEquals(AudioPlayerService.ACTION_PLAY, play.action)
        // The service is built from the screen's own ACTION_PLAY intent, and startId 1 is its
        // first command.
        val svc = Robolectric.buildService(AudioPlayerService::class.java, play).create().startCommand(0, 1)
        val player = players.last()
        assertEquals(a.absolutePath, sourceOf(player))
        assertTrue(player.isPlaying)
        val nm = app.ctx.getSystemService(NotificationManager::class.java)
        // 2001 is the notification id the test expects the service to post.
        fun note(): Notification = shadowOf(nm).getNotification(2001)
        assertEquals("第 1 首 · 共 2 首", note().extras.getString(Notification.EXTRA_TITLE))

        // the first file ends: the second one follows
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100))
        // The same MediaPlayer is reused: after 1100 ms the first 1000 ms track has ended and the
        // player holds the second file.
        assertEquals(b.absolutePath, sourceOf(player))
        assertEquals("第 2 首 · 共 2 首", note().extras.getString(Notification.EXTRA_TITLE))

        // the notification's "previous" button goes back to the first
        val prev = shadowOf(note().actions[0].actionIntent).savedIntent
        assertEquals(AudioPlayerService.ACTION_PREV, prev.action)
        svc.withIntent(prev).startCommand(0, 2)
        assertEquals(a.absolutePath, sourceOf(player))
        // 400 ms of play on the first track is the position checked after the resume.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))

        // pause from the screen
        app.click("暂停")
        val pause = sa.nextStartedService
        assertEquals(AudioPlayerService.ACTION_PAUSE, pause.action)
        svc.withIntent(pause).startCommand(0, 3)
        assertFalse(player.isPlaying)
        assertEquals("已暂停 · 点播放继续", note().extras.getString(Notification.EXTRA_TEXT))
        // After the pause, the notification offers an action titled with ACTION_PLAY.
        assertNotNull(note().actions.firstOrNull { it.title == AudioPlayerService.ACTION_PLAY })

        // play again: the track goes on from where it was paused
        svc.withIntent(play).startCommand(0, 4)
        assertTrue(player.isPlaying)
        // currentPosition is at least 400, so playing again resumes the paused track rather than
        // restarting it.
        assertTrue("${player.currentPosition}", player.currentPosition >= 400)
        svc.destroy()
    }
}
