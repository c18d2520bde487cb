/*
 * Runs the app's online features end to end under Robolectric, against StubServer, whose published
 * APK and received feedback the tests set and read. Most tests sign in first through login, which
 * signs the number in through RemoteAccountRepo and then restarts the app so later screens are
 * built with the session. Each test that signs in uses a phone number that no other test here
 * uses, so server-side state such as teams, discussions, feedback and AI quotas stays apart
 * between tests. Checks mix UI polling (waitUntil, shows, waitToast) with direct Api.client calls,
 * StubServer records, files under the cache dir and Robolectric shadows of started intents.
 */
package com.velrerel.quizbank

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.velrerel.quizbank.api.Api
import com.velrerel.quizbank.api.RemoteAccountRepo
import com.velrerel.quizbank.api.ResourceDownloader
import com.velrerel.quizbank.api.ResourceRepo
import com.velrerel.quizbank.api.ResourceStore
import com.velrerel.quizbank.data.ApkUpdater
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import stubs.StubServer

/** Issue 7: online features through the server stand-in (each test its own phone number). */
@RunWith(AndroidJUnit4::class)
@org.robolectric.annotation.Config(qualifiers = "w360dp-h780dp-xxhdpi")
class OnlineTest {
    @get:Rule
    val app = App()


    /** Signs [phone] in through the repo (the login screen itself is AccountTest's job). */
    private fun login(phone: String) {
        // AccountTest.sms supplies the verification code for phone, and loginWithCode must succeed
        // before the restart.
        val code = AccountTest.sms(phone)
        assertTrue(runBlocking { RemoteAccountRepo.loginWithCode(phone, code) }.isSuccess)
        // Restarts so that screens composed before the login read the signed-in state, which is
        // why tests call login before navigating.
        app.restart()
    }

    @Test
    fun homeShowsTheHighNoticeAndActivityCardsFromConfig() {
        // Home content comes from config, so it can arrive after the first frame: the notice is
        // polled for, then the two activity cards are checked once it is there.
        assertTrue(app.waitUntil { app.shows("题库包 v1 已发布") })
        assertTrue(app.shows("学习搭子"))
        assertTrue(app.shows("首批种子会员"))
    }

    @Test
    fun vipShowsStatusAndRefusesRedeemCodes() {
        login("13900000201")
        app.navigate("vip")
        assertTrue(app.waitUntil { app.shows("暂未开通会员") })
        // abc-123 keeps a, b, c, 1, 2 and 3 once the dash is dropped, which is six characters and
        // hence the 6 / 16 counter.
        app.type("兑换码", "abc-123")
        assertTrue(app.shows("6 / 16"))    // letters and digits only, upper-cased; the button waits for 16
        // Combining the label with hasClickAction makes the assertion apply only to the clickable
        // redeem node.
        app.compose.onNode(hasText("兑换 VIP") and hasClickAction()).assertIsNotEnabled()
        // A full 16-character code enables the button, and the server's refusal is then awaited as
        // text on screen.
        app.type("兑换码", "ABCD1234EFGH5678")
        app.button("兑换 VIP")
        assertTrue(app.waitUntil { app.shows("兑换码无效或已被使用") })
    }

    @Test
    fun teamIsCreatedJoinedByAnotherAccountAndLeft() {
        login("13900000202")
        app.navigate("team")
        assertTrue(app.waitUntil { app.shows("创建新队伍（3人）") })
        app.click("创建新队伍（3人）")
        app.button("默认3人创建")
        app.waitToast("队伍已创建")
        // Reads the invite code straight from GET /team/info under the creator's session, then
        // checks that the screen shows the same code.
        val code = runBlocking { Api.client.call("GET", "/team/info", null, true) }.body!!.let { JSONObject(it).getString("invite_code") }
        assertTrue(app.shows(code))
        // another account joins by the invite code
        runBlocking { RemoteAccountRepo.logout() }
        // Logging out and then in with a second number makes a different account, so the team
        // gains a second member.
        login("13900000203")
        app.navigate("team")
        assertTrue(app.waitUntil { app.shows("输入 6 位邀请码") })
        // Takes the first node that accepts text input as the invite-code field, and reuses the
        // same handle for both join attempts.
        val field = app.compose.onAllNodes(androidx.compose.ui.test.hasSetTextAction())[0]
        // A code that was never issued is tried first, so the failure toast comes before the real
        // join.
        field.performTextReplacement("ZZZZZZ")
        app.button("加入队伍")
        app.waitToast("邀请码无效")
        field.performTextReplacement(code)
        app.button("加入队伍")
        app.waitToast("已加入队伍")
        // 2/3 after the join means the creator plus the second account, out of the default size of
        // three; the member names end in each phone number's last four digits.
        assertTrue(app.waitUntil { app.shows("2/3 人") })
        assertTrue(app.shows("船员0202"))
        assertTrue(app.shows("船员0203"))
        // Leaving goes through a confirmation dialog before the toast.
        app.click("退出队伍")
        app.button("确认退出")
        app.waitToast("已退出队伍")
    }

    @Test
    fun seedShowsStatusAndRefusesAnEarlyClaim() {
        login("13900000204")
        app.navigate("seed")
        // The seed page must first show the check-in status; the claim is then posted straight to
        // the API, and 400 is the expected refusal for a claim made too early.
        assertTrue(app.waitUntil { app.shows("已打卡") })
        val r = runBlocking { Api.client.call("POST", "/activity/seed/claim", null, true) }
        assertEquals(400, r.code)
    }

    @Test
    fun aNewerApkIsOfferedDownloadedVerifiedAndHandedToTheInstaller() {
        // 4096 bytes that cycle through 0 to 250, published below as the APK that the update flow
        // fetches.
        val bytes = ByteArray(4096) { (it % 251).toByte() }
        // a wrong sha256 is refused
        val bad = runBlocking { ApkUpdater.download(app.ctx, App.server + "/apk/x.apk", 0, "00".repeat(32)) {} }
        // Version code 999 and name 9.9.9, with release notes that the mine page must show.
        StubServer.publishApk(999, "9.9.9", bytes, "修复若干问题")
        // Accepts either the Failed result type or any result whose text names Failed.
        assertTrue(bad is ApkUpdater.Result.Failed || bad.toString().contains("Failed"))
        // The shadow package manager is told the app may request package installs before the
        // update is started.
        shadowOf(app.ctx.packageManager).setCanRequestPackageInstalls(true)
        app.navigate("mine")
        assertTrue(app.waitUntil { app.shows("发现新版本 v9.9.9") })
        assertTrue(app.shows("修复若干问题"))
        app.button("立即更新")
        // Download, hash check and hand-off run in the background, so the test polls up to 8
        // seconds for a started activity.
        assertTrue(app.waitUntil(8000) { shadowOf(app.activity.application).peekNextStartedActivity() != null })
        val intent = shadowOf(app.activity.application).nextStartedActivity
        // ACTION_VIEW with the APK MIME type is the installer intent the app is expected to fire.
        assertEquals(android.content.Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
    }

    @Test
    fun firstRunGuideIsSkippedOrDownloadsThePackageTheAppThenReads() {
        // Clearing the skipped flag makes the next restart open the first-run guide instead of
        // home.
        ResourceRepo.setGuideSkipped(app.ctx, false)
        app.restart()
        assertTrue(app.waitUntil(8000) { app.shows("下载题库资源") })
        assertTrue(app.shows("航海学 题库 · 必装"))
        // Exactly one package, the required navigation bank, is preselected.
        assertTrue(app.shows("已选 1 个"))
        app.button("跳过")
        assertEquals("home", app.route())
        app.restart()                          // skipped: the next start stays on home
        // Waits 1.5 seconds so that any move away from home after the start would have happened.
        app.settle(1500)
        assertEquals("home", app.route())
        ResourceRepo.setGuideSkipped(app.ctx, false)
        app.restart()
        assertTrue(app.waitUntil(8000) { app.shows("下载题库资源") })
        // The download must finish with a 下载完成 toast within 15 seconds and land back on home.
        app.button("立即下载")
        assertTrue(app.waitUntil(15000) { app.toast() == "下载完成" })
        assertEquals("home", app.route())
        assertTrue(app.waitUntil { app.shows("1 个题库 · 5 题") })   // the package's index keeps the banks the app ships
        assertTrue(app.shows("1 个题库 · 27 题"))
        // The downloaded navigation bank comes after the two banks the app ships with.
        assertEquals(listOf("gold1000-eng", "gold1000-coll", "gold1000-nav"), com.velrerel.quizbank.data.Repo.banks.map { it.bankId })
        // Opening a navigation question shows that the app now reads the content of the downloaded
        // bank.
        openQuestion("nav002", "gold1000-nav")
        assertTrue(app.shows("1 海里约等于"))
    }

    @Test
    fun aQuestionErrorIsReportedAndTheServerReceivesIt() {
        // Local helper that taps the 纠错 icon by its content description and waits for the dialog
        // to compose.
        fun report() { app.compose.onNode(androidx.compose.ui.test.hasContentDescription("纠错")).performClick(); app.compose.waitForIdle() }
        openQuestion("eng001")
        report()
        app.button("提交")
        app.waitToast("提交失败，请检查网络后重试")    // not signed in: refused, the dialog stays
        assertTrue(app.shows("题目反馈"))
        // The question is reopened after signing in, because login restarts the app.
        login("13900000209")
        openQuestion("eng001")
        report()
        app.click("解析纠错")
        app.click("解析不完整")
        // The detail has spaces around it; the server record checked below holds it trimmed.
        app.type("请说明哪里描述不对", "  缺少英文原句的翻译 ")
        app.button("提交")
        app.waitToast("已提交，感谢反馈")
        assertFalse(app.shows("题目反馈"))
        // single() also shows that the refused attempt made before login left no feedback on the
        // server.
        val got = StubServer.feedbackReceived().single()
        // Joins five fields of the record with slashes: bank, question id, the chosen kind and
        // reason as codes, and the trimmed detail.
        assertEquals("gold1000-eng/eng001/resolve/resolve_incomplete/缺少英文原句的翻译",
            listOf("bankId", "qid", "kind", "reason", "detail").joinToString("/") { got.getString(it) })
    }

    @Test
    fun wrongAndChapterQuestionsArePrintedAsPdfFromTheServer() {
        // Installs the navigation bank package directly, so that the print page can list 航海学.
        runBlocking { ResourceRepo.refresh(); ResourceRepo.downloadSelected(app.ctx, listOf("bank-nav"), false) { _, _ -> } }
        login("13900000210")
        openQuestion("nav001", "gold1000-nav")
        app.click("A")                         // wrong: the key is B; the record reaches the server by sync
        assertTrue(app.waitUntil { com.velrerel.quizbank.data.Progress.wrongIds("gold1000-nav").isNotEmpty() })
        // The sync must succeed before printing, and the restart then reloads the screens.
        assertTrue(runBlocking { RemoteAccountRepo.sync() }.isSuccess)
        app.restart()
        app.click("打印")
        app.click("航海学")
        app.click("我的收藏")
        // Nothing was starred, so the favourites choice has nothing to print.
        assertTrue(app.waitUntil { app.shows("没有可打印的题目") })
        app.click("我的错题")
        assertTrue(app.waitUntil(8000) { app.shows("共 1 页 · 1 题") })
        app.click("按章节")
        // By chapter, the chapter's five questions also fit on a single page, with the answers
        // placed at the end.
        assertTrue(app.waitUntil(8000) { app.shows("共 1 页 · 5 题") })
        assertTrue(app.shows("答案附在卷末"))
        // The preview, full and print PDFs are all written under cacheDir/print.
        val dir = java.io.File(app.ctx.cacheDir, "print")
        // ISO-8859-1 maps each byte to one char, so the file can be searched as a string and later
        // compared byte for byte.
        val preview = java.io.File(dir, "preview.pdf").readText(Charsets.ISO_8859_1)   // the PDF's text is UTF-16BE hex
        assertTrue(preview.startsWith("%PDF-") && preview.contains(stubs.hex("我国海图的深度基准面采用".toByteArray(Charsets.UTF_16BE))))
        app.button("全屏预览")                       // fetches the whole PDF to render its pages (Robolectric has no PDF renderer)
        // Either outcome passes, because rendering can fail under Robolectric; the full file is
        // checked separately.
        assertTrue(app.waitUntil { app.shows("预览加载失败") || app.shows("1 / 1") })
        assertTrue(java.io.File(dir, "full.pdf").readText(Charsets.ISO_8859_1).startsWith("%PDF-"))
        app.click("关闭")
        app.button("下载打印")
        val pdf = java.io.File(dir, "print.pdf")
        // The button label comes back once the download has finished, so both conditions are
        // waited for.
        assertTrue(app.waitUntil { pdf.exists() && app.shows("下载打印") })
        assertEquals(null, app.toast())              // no "下载失败" / "没有可用的打印服务": handed to the PrintManager
        // The printed file must equal the preview byte for byte.
        assertEquals(preview, pdf.readText(Charsets.ISO_8859_1))
    }

    @Test
    fun resourcesCheckDownloadAllAndTheAppReadsThem() {
        app.navigate("resources")
        app.button("检查更新")
        app.waitToast("有 1 个资源包可下载")         // the check is over: the buttons are enabled again
        assertTrue(app.waitUntil { app.shows("航海学 题库") })
        app.button("立即下载")
        // Installation runs in the background, so ResourceRepo's state is polled for up to 15
        // seconds before the label is checked.
        assertTrue(app.waitUntil(15000) { ResourceRepo.stateOf("bank-nav") == com.velrerel.quizbank.api.PkgState.INSTALLED })
        assertTrue(app.waitUntil { app.shows("已安装") })
        assertEquals(com.velrerel.quizbank.api.PkgState.INSTALLED, ResourceRepo.stateOf("bank-nav"))
    }

    @Test
    fun aPackageDownloadResumesItsPartAndAWrongChecksumIsRefused() {
        runBlocking { ResourceRepo.refresh() }
        val pkg = ResourceRepo.packages().first { it.id == "bank-nav" }
        // Fetches the whole package straight from its URL so that half of it can be written as a
        // partial download.
        val zip = java.net.URL(pkg.url).readBytes()
        // Writes the first half of the zip to bank-nav.part in tmpDir, where the downloader is
        // expected to pick it up.
        val part = java.io.File(ResourceStore.tmpDir(app.ctx), "bank-nav.part").apply { writeBytes(zip.copyOf(zip.size / 2)) }
        val progress = ArrayList<Float>()
        assertTrue(runBlocking { ResourceDownloader.download(app.ctx, pkg) { progress += it } }.isSuccess)
        // The progress list is the assertion's message, so a failure shows every value that was
        // reported.
        assertTrue(progress.toString(), progress.first() >= 0.4f)   // went on from the half on disk
        // A finished download leaves no part file behind.
        assertFalse(part.exists())
        // a package whose bytes do not match its sha256 is refused and its part dropped
        ResourceStore.clearAll(app.ctx)
        val bad = pkg.copy(sha256 = "00".repeat(32))
        assertTrue(runBlocking { ResourceDownloader.download(app.ctx, bad) {} }.isFailure)
        assertFalse(part.exists())
    }

    /** Opens one question of a bank (航海英语 unless told) in the quiz, with the first-time guide and the word-lookup reminder already seen. */
    private fun openQuestion(qid: String, bankId: String = "gold1000-eng") {
        // commit writes synchronously, so the quiz reads the flag on the navigation that follows.
        app.prefs("quiz").edit().putBoolean("guide_shown", true).commit()
        com.velrerel.quizbank.data.Progress.setDontRemindWordLookup(true)
        app.navigate("quiz/$bankId/search/qid/$qid")
        // The 上一题 button appearing shows that the quiz page is up.
        assertTrue(app.waitUntil { app.shows("上一题") })
    }

    @Test
    fun discussionIsPostedListedLikedAndReported() {
        login("13900000205")
        openQuestion("eng001")
        app.click("研讨")
        // The empty-state text shows that the question has no earlier posts.
        assertTrue(app.waitUntil { app.shows("还没有人讨论这道题") })
        app.type("发表你的研讨观点", "先看清题干中的关键词")
        app.button("发送")
        app.waitToast("已发布")
        assertTrue(app.waitUntil { app.shows("先看清题干中的关键词") })
        app.click("赞")
        assertTrue(app.waitUntil { app.shows("赞 1") })
        app.click("举报")
        app.waitToast("已提交，感谢举报")
        assertTrue(app.shows("已举报"))
        // Reads the list back from the server, so the like is checked as stored and not only as
        // shown.
        val list = runBlocking { com.velrerel.quizbank.api.DiscussRepo.list("gold1000-eng", "eng001") }
        assertEquals(1, list.single().likeCount)
    }

    @Test
    fun aWrongQuestionIsSharedAndExplainedByAi() {
        login("13900000207")
        openQuestion("eng001")
        app.click("B")                         // wrong: the key is D
        assertTrue(app.waitUntil { app.shows("分享") })
        app.click("分享")
        app.button("去分享")
        // Sharing goes through a chooser that wraps the send intent, and the sent text must name
        // the question id.
        val started = shadowOf(app.activity.application).nextStartedActivity
        assertEquals(android.content.Intent.ACTION_CHOOSER, started.action)
        val sent = started.getParcelableExtra<android.content.Intent>(android.content.Intent.EXTRA_INTENT)!!
        assertTrue(sent.getStringExtra(android.content.Intent.EXTRA_TEXT)!!.contains("eng001"))
        app.click("问 AI")
        assertTrue(app.waitUntil { app.shows("这道题哪里没懂") })
        app.type("这道题还不懂", "为什么不选B")
        app.button("发送")
        // The AI reply is detected by its 本题答案 text.
        assertTrue(app.waitUntil { app.shows("本题答案") })
    }

    @Test
    fun supportAiAnswersUntilTheDailyQuotaIsUsed() {
        login("13900000208")
        // dragged away from the edge and let go, the ball still opens the panel at a tap
        app.compose.onNodeWithText("客服").performTouchInput { swipeLeft(centerX, centerX - 400f) }
        app.click("客服")
        assertTrue(app.waitUntil { app.shows("有问题尽管问") })
        app.type("有问题尽管问", "怎么兑换会员")
        app.button("发送")
        assertTrue(app.waitUntil { app.shows("已收到你的问题：「怎么兑换会员」") })
        // A support-scene chat body, posted straight to /ai/chat under the signed-in account.
        val body = JSONObject().put("scene", "support").put("messages", org.json.JSONArray().put(JSONObject().put("role", "user").put("content", "再问"))).toString()
        // One question was asked through the panel, so these 19 calls bring the day's total to 20,
        // and the next question from the panel must get the quota message.
        repeat(19) { runBlocking { Api.client.call("POST", "/ai/chat", body, true) } }
        app.type("有问题尽管问", "还能问吗")
        app.button("发送")
        assertTrue(app.waitUntil { app.shows("今日 AI 提问次数已用完") })
    }
}
