/*
 * Drives the app's account features end to end under Robolectric, through the App rule's compose
 * helpers, against StubServer. The covered flows are SMS-code and password login, setting,
 * changing and resetting a password, the mine tab, profile edits and avatar upload, phone
 * rebinding, logout, account deletion, merging, cloud sync across a wiped install, and SMS rate
 * limiting. loginByCode goes through the login screen; login and the companion sms talk to the
 * server directly and are used where the UI path is not the subject. Tests that request codes call
 * StubServer.endSmsCooldown first, because the server refuses a second request too soon, as the
 * last test checks.
 */
package com.velrerel.quizbank

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.velrerel.quizbank.api.Api
import com.velrerel.quizbank.api.BindResult
import com.velrerel.quizbank.api.ProfileRepo
import com.velrerel.quizbank.api.RemoteAccountRepo
import com.velrerel.quizbank.api.TokenStore
import com.velrerel.quizbank.data.Progress
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import stubs.StubServer

/** Issue 6: the server stand-in, login and account (each test its own phone number). */
@RunWith(AndroidJUnit4::class)
@org.robolectric.annotation.Config(qualifiers = "w360dp-h780dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the avatar is decoded, cropped and encoded as on a device
class AccountTest {
    /**
     * Every navigation, typing, click, toast and route check goes through this rule, and tests
     * also reach the activity scenario and context through it.
     */
    @get:Rule
    val app = App()


    /** Logs in by SMS code through the login screen (the stand-in's debug_code is filled in). */
    private fun loginByCode(phone: String) {
        // The cooldown is cleared first so a code request earlier in the same test cannot be
        // refused.
        StubServer.endSmsCooldown()
        app.navigate("login")
        app.type("手机号", phone)
        app.button("获取验证码")
        // The login button is pressed only after the screen reports that the debug code was filled
        // in; otherwise it would submit an empty code.
        assertTrue(app.waitUntil { app.shows("已自动填入调试验证码") })
        app.button("登录")
        assertTrue(app.waitUntil { TokenStore.isLoggedIn() })
        // The set-password guide appears only for accounts without a password. The short wait lets
        // the helper work both when the guide appears and when it does not.
        if (app.waitUntil(1500) { app.shows("暂不设置") }) app.button("暂不设置")
    }

    @Test
    fun loginByCodeOrPasswordShowsServerMessagesAndNeedsTheAgreement() {
        app.navigate("login")
        app.type("手机号", "13900000101")
        // Unticking the agreement must block the code request with a toast, before any server call
        // is checked.
        app.compose.onNode(isToggleable()).performScrollTo().performClick() // untick
        app.button("获取验证码")
        assertEquals("请先阅读并勾选同意《用户协议》与《隐私政策》", app.toast())
        app.compose.onNode(isToggleable()).performScrollTo().performClick()
        app.button("获取验证码")
        assertTrue(app.waitUntil { app.shows("已自动填入调试验证码") })
        // The filled-in code is found as the first on-screen text of exactly six digits.
        val code = app.texts().first { it.length == 6 && it.all(Char::isDigit) }
        // The wrong code is chosen so it always differs from the real one: 111111 if the real code
        // happens to be 000000.
        app.type("验证码", if (code == "000000") "111111" else "000000")
        app.button("登录")
        app.waitToast("验证码错误")
        assertFalse(TokenStore.isLoggedIn())
        app.type("验证码", code)
        app.button("登录")
        app.waitToast("登录成功")
        assertEquals("13900000101", TokenStore.phone)
        // a new account has no password: the guide offers to set one
        assertTrue(app.waitUntil { app.shows("设置后无网络也能用手机号和密码登录。") })
        app.button("暂不设置")
        assertEquals("home", app.route())

        app.navigate("login")
        app.click("密码登录")
        app.type("手机号", "13900000101")
        app.type("密码", "123456")
        app.button("登录")
        // The account was created by SMS and has no password yet, so any password login is
        // rejected.
        app.waitToast("手机号或密码错误")
    }

    @Test
    fun passwordIsSetAfterTheFirstLoginChangedInTheProfileAndResetBySms() {
        StubServer.endSmsCooldown()
        app.navigate("login")
        app.type("手机号", "13900000102")
        app.button("获取验证码")
        assertTrue(app.waitUntil { app.shows("已自动填入调试验证码") })
        app.button("登录")
        assertTrue(app.waitUntil { app.shows("暂不设置") })
        app.button("设置密码")
        // The route is compared as the navigation pattern, not with the mode argument filled in.
        assertEquals("setpwd/{mode}", app.route())
        app.type("新密码", "123456"); app.type("再次输入", "654321")
        app.button("保存")
        // A mismatched confirmation must be refused with a toast before anything is saved.
        assertEquals("两次输入的密码不一致", app.toast())
        app.type("再次输入", "123456")
        app.button("保存")
        app.waitToast("密码已保存")
        assertTrue(app.waitUntil { app.route() == "home" })

        app.navigate("profile")
        assertTrue(app.waitUntil { app.shows("已设置") })
        app.click("修改 ›", substring = true)
        app.type("原密码", "111111"); app.type("新密码", "222222"); app.type("再次输入", "222222")
        app.button("保存")
        // The exact message for a wrong old password is not pinned. Any password-related toast
        // other than the success message passes.
        assertTrue(app.waitUntil { app.toast() != "密码已保存" && app.toast()?.contains("密码") == true })
        app.type("原密码", "123456")
        app.button("保存")
        app.waitToast("密码已保存")
        assertTrue(app.waitUntil { app.route() == "profile" })

        // Logs out through TokenStore directly, so the reset flow starts from a signed-out state
        // without using the UI.
        TokenStore.clear()
        app.navigate("login")
        app.click("密码登录")
        app.click("忘记密码")
        app.type("手机号", "13900000102")
        StubServer.endSmsCooldown()
        app.button("获取验证码")
        app.waitToast("验证码已发送")
        // The code typed comes from a separate request made by sms(), which clears the cooldown
        // itself just before asking.
        app.type("验证码", sms("13900000102")); app.type("新密码", "333333"); app.type("再次输入", "333333")
        app.button("保存")
        app.waitToast("密码已保存")
        // The new password is proven at the repository level, independent of the UI.
        assertTrue(runBlocking { RemoteAccountRepo.loginWithPassword("13900000102", "333333") }.isSuccess)
    }

    @Test
    fun mineTabShowsAccountCardStatsAndEntries() {
        loginByCode("13900000103")
        app.navigate("mine")
        // The default nickname asserted here ends with the phone number's last four digits.
        assertTrue(app.waitUntil { app.shows("船员0103") })
        assertTrue(app.shows("手机号 ****"))
        for ((entry, route) in listOf("阅读设置" to "reading", "年度学习报告" to "report", "资源包" to "resources",
                "福利卡" to "vip", "关于启航题库" to "compliance/{type}", "船员0103" to "profile")) {
            app.click(entry)
            assertEquals(entry, route, app.route())
            // popBackStack runs on the activity's thread, and waitForIdle lets the mine tab settle
            // before the next entry is clicked.
            app.scenario.onActivity { app.nav().popBackStack() }
            app.compose.waitForIdle()
        }
        // The about entry sits below the fold, so the scrollable list is scrolled to the version
        // line first.
        app.compose.onNode(hasScrollAction()).performScrollToNode(hasText("启航题库 v1.0"))
        app.click("关于启航题库")
        assertTrue(app.shows("版本号以本页展示为准，当前版本 1.0（versionCode 1）。"))
    }

    @Test
    fun profileKeepsTheNicknameWithinItsLimitsAndExportsTheStudyData() {
        loginByCode("13900000104")
        app.navigate("profile")
        assertTrue(app.waitUntil { app.shows("账号ID") })
        app.click("昵称")
        // A single character is under the 2-character minimum that the toast below states.
        app.type("昵称", "甲")
        app.button("保 存")
        assertEquals("昵称需为 2~12 个字符", app.toast())
        app.type("昵称", "老轨甲板")
        app.button("保 存")
        app.waitToast("已保存")
        assertEquals("老轨甲板", ProfileRepo.current?.nickname)
        // the signature field takes at most 50 characters
        app.click("签名")
        app.type("签名", "浪".repeat(51))
        // Typing 51 characters must not leave all 51 on screen, which shows the field caps its
        // input.
        assertFalse(app.shows("浪".repeat(51)))
        app.type("签名", "浪".repeat(50))
        // Toasts are reset so the wait below matches this save's toast and not the one left over
        // from the nickname save.
        ShadowToast.reset()
        app.button("保 存")
        app.waitToast("已保存")
        // Re-fetching the profile from the server confirms the 50-character signature was stored,
        // not just displayed.
        assertEquals("浪".repeat(50), runBlocking { ProfileRepo.refresh() }.getOrThrow().signature)
        // export the study data from the delete dialog
        app.click("注销账号（不可恢复）")
        app.button("导出学习数据")
        assertTrue(app.waitUntil { app.toast()?.startsWith("已导出学习数据：") == true })
    }

    @Test
    fun profileCropsAndUploadsTheAvatar() {
        loginByCode("13900000108")
        app.navigate("profile")
        assertTrue(app.waitUntil { app.shows("点击头像上传") })
        val pic = java.io.File(app.ctx.cacheDir, "pick.png")
        // A 300×200 solid PNG in the cache directory serves as the picked image; its 1.5 aspect
        // ratio is checked in the preview below.
        pic.outputStream().use { Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        app.button("船") // the avatar circle shows the nickname's first character
        // The started picker activity is taken from the shadow activity and answered with
        // RESULT_OK and the file's Uri, so no real picker runs.
        app.scenario.onActivity { a ->
            val picked = shadowOf(a).nextStartedActivityForResult
            assertEquals(Intent.ACTION_GET_CONTENT, picked.intent.action)
            shadowOf(a).receiveResult(picked.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(pic)))
        }
        assertTrue(app.waitUntil { app.shows("使用这张") })
        // the preview keeps the picture's shape: drawn 1.5 times as wide as high
        val c = app.compose.onNodeWithContentDescription("待裁剪的头像").fetchSemanticsNode().layoutInfo.coordinates
        val o = c.localToRoot(Offset.Zero)
        // Width and height are measured in root coordinates from the node's corners. Their ratio
        // must be 1.5 within 0.01.
        assertEquals(1.5f, (c.localToRoot(Offset(c.size.width.toFloat(), 0f)).x - o.x) / (c.localToRoot(Offset(0f, c.size.height.toFloat())).y - o.y), 0.01f)
        app.button("使用这张")
        app.waitToast("头像已更新")
        assertTrue(app.waitUntil { app.shows("点击更换头像") && app.compose.onAllNodes(hasContentDescription("头像")).fetchSemanticsNodes().isNotEmpty() })
        // the stand-in serves the cropped 256×256 JPEG
        val url = runBlocking { ProfileRepo.refresh() }.getOrThrow().avatarUrl
        // The stored avatar is fetched over plain HTTP and decoded; it must be 256×256 even though
        // the source image was 300×200.
        val served = URL(url).openStream().use { BitmapFactory.decodeStream(it) }
        assertEquals(256, served.width)
        assertEquals(256, served.height)
    }

    @Test
    fun profileChangesTheBoundPhoneLogsOutAndDeletesTheAccount() {
        loginByCode("13900000109")
        // The uid is kept to prove later that the rebound phone signs in to the same account.
        val uid = TokenStore.uid
        app.navigate("profile")
        assertTrue(app.waitUntil { app.shows("13900000109") })
        app.click("更换", substring = true)
        app.type("新手机号", "13900001109")
        StubServer.endSmsCooldown()
        app.button("获取验证码")
        app.waitToast("验证码已发送")
        app.type("验证码", sms("13900001109"))
        app.button("确定换绑")
        assertTrue(app.waitUntil { app.shows("13900001109") && !app.shows("确定换绑") })
        // logging out leaves the profile; the new phone signs in to the same account
        app.button("退出登录")
        app.waitToast("已退出登录（本机刷题数据保留）")
        assertFalse(TokenStore.isLoggedIn())
        assertTrue(app.waitUntil { app.route() != "profile" })
        loginByCode("13900001109")
        // An unchanged uid proves the rebind moved this account to the new number.
        assertEquals(uid, TokenStore.uid)
        app.navigate("profile")
        assertTrue(app.waitUntil { app.shows("账号ID") })
        app.click("注销账号（不可恢复）")
        app.button("确定注销")
        app.waitToast("账号已注销")
        assertFalse(TokenStore.isLoggedIn())
        assertTrue(app.waitUntil { app.route() != "profile" })
        // the stand-in no longer has the account: the phone signs up anew
        assertTrue(runBlocking { RemoteAccountRepo.loginWithCode("13900001109", sms("13900001109")) }.isSuccess)
        // A different uid after deletion shows the phone created a fresh account.
        assertTrue(TokenStore.uid != uid)
    }

    @Test
    fun bindingAPhoneOfAnotherAccountAsksToMergeAndMerges() {
        loginByCode("13900000105")
        // another account already holds this phone
        runBlocking { Api.client.call("POST", "/auth/login", JSONObject().put("phone", "13900001105").put("code", sms("13900001105")).toString(), false) }
        val other = TokenStore.uid
        // One code is reused for both bind attempts: the first reports NeedMerge, the second, with
        // merge = true, must succeed with the same code.
        val code = sms("13900001105")
        val r = runBlocking { RemoteAccountRepo.bindPhone("13900001105", code) }
        assertTrue(r.toString(), r is BindResult.NeedMerge)
        val m = runBlocking { RemoteAccountRepo.bindPhone("13900001105", code, merge = true) }
        assertTrue(m.toString(), m is BindResult.Ok && m.merged)
        assertTrue(TokenStore.uid != other)
        assertEquals("13900001105", TokenStore.phone)
    }

    /** Signs [phone] in through the repo and restarts the app (the login screen is tested above). */
    private fun login(phone: String) {
        assertTrue(runBlocking { RemoteAccountRepo.loginWithCode(phone, sms(phone)) }.isSuccess)
        // The app is restarted after signing in, so it starts up with the new session.
        app.restart()
    }

    private fun syncNow() {
        app.navigate("mine")
        // Toasts are reset so the wait matches only this sync's result.
        ShadowToast.reset()
        app.click("立即同步云端数据")
        assertTrue("toast ${app.toast()}", app.waitUntil { app.toast()?.startsWith("同步完成") == true })
    }

    @Test
    fun answersArePushedAndPulledIntoASecondInstallAndExpiredTokensAreRefreshed() {
        login("13900000106")
        val q = firstQuestion()
        // The answer picked always differs from answerKey, so a wrong-answer record exists to
        // sync.
        Progress.answer("gold1000-eng", q.id, "i", q.answerKey, if (q.answerKey == "A") "B" else "A")
        // Tokens are expired before the push, so this sync has to go through the token refresh.
        StubServer.expireTokens()
        syncNow()
        // a second install: the app's data and prefs go, then the same account logs in
        app.scenario.close()
        Progress.clearAll()
        Thread.sleep(300)
        app.ctx.dataDir.resolve("shared_prefs").listFiles()?.forEach { app.prefs(it.name.removeSuffix(".xml")).edit().clear().commit() }
        app.prefs("privacy").edit().putBoolean("agreed", true).commit()
        app.prefs("rank").edit().putString("name", "三副").commit()
        com.velrerel.quizbank.api.ResourceRepo.setGuideSkipped(app.ctx, true)
        App.endProcess()
        // Before logging in again there must be no wrong answers and no session, so any wrong
        // answers seen later can only come from the pull.
        assertEquals(0, Progress.wrongCount())
        assertFalse(TokenStore.isLoggedIn())
        app.launch()
        login("13900000106")
        syncNow()
        // A non-zero wrong count after the sync shows the answer was pulled back from the server.
        assertTrue(app.waitUntil { Progress.wrongCount() > 0 })
    }

    @Test
    fun complianceDocumentsOpen() {
        for (t in listOf("agreement", "privacy")) {
            app.navigate("compliance/$t")
            // More than three texts shows that document content rendered, not just the screen
            // title.
            assertTrue(app.texts().size > 3)
        }
    }

    @Test
    fun smsCooldownAnswers429AndAnUnreachableServerIsStatus0() {
        val r = runBlocking { RemoteAccountRepo.sendSms("13900000107") }
        assertTrue(r.ok)
        // The second request for the same phone, made right away without clearing the cooldown,
        // must return 429.
        assertEquals(429, runBlocking { RemoteAccountRepo.sendSms("13900000107") }.code)
        System.setProperty("quizbank.baseUrl", "http://127.0.0.1:1") // nothing listens there
        // The base URL is restored in finally so later tests reach the server even if an assertion
        // here fails.
        try {
            val down = runBlocking { RemoteAccountRepo.sendSms("13900000108") }
            // An unreachable host yields code 0, and errorMessage then returns the fallback text
            // passed in.
            assertEquals(0, down.code)
            assertEquals("发送失败，请稍后再试", down.errorMessage("发送失败，请稍后再试"))
        } finally { System.setProperty("quizbank.baseUrl", App.server) }
    }

    /**
     * The first question of the "gold1000-eng" bank is used for the sync test.
     */
    private fun firstQuestion() = com.velrerel.quizbank.data.Repo.questions(app.ctx, "gold1000-eng").first()

    companion object {
        /** Asks the stand-in for an SMS code and returns its debug_code. */
        fun sms(phone: String): String {
            StubServer.endSmsCooldown()
            // A raw HttpURLConnection is used instead of the app's API client, and only the
            // response body is read, so getting a code does not touch the app's session.
            val c = URL(App.server + "/auth/sms").openConnection() as HttpURLConnection
            c.requestMethod = "POST"; c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json")
            c.outputStream.use { it.write(JSONObject().put("phone", phone).toString().toByteArray()) }
            // getString throws if the response has no debug_code, which fails the calling test at
            // that point.
            return JSONObject(c.inputStream.bufferedReader().readText()).getString("debug_code")
        }
    }
}
