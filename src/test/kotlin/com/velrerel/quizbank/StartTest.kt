/*
 * Checks the first start of a fresh install, with App(agreed = false, rank = null): privacy
 * consent on the login screen, the rank choice and the bottom bar. Each step reads app.route(),
 * and restart() shows which choices carry over to the next start.
 */
package com.velrerel.quizbank

import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.velrerel.quizbank.data.PrivacyPrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowToast

/** Issue 2: the first start (consent/login), the rank choice and the bottom bar. */
@RunWith(AndroidJUnit4::class)
class StartTest {
    @get:Rule
    val app = App(agreed = false, rank = null)

    @Test
    fun firstStartAsksForConsentAndOnlyATickedAgreementGoesOn() {
        assertEquals("login", app.route())
        app.type("手机号", "13800000001")
        app.click("获取验证码")
        // Without the tick, asking for a code only shows this toast and stores no consent.
        assertEquals("请先阅读并勾选同意《用户协议》与《隐私政策》", ShadowToast.getTextOfLatestToast())
        assertFalse(PrivacyPrefs.agreed)

        // browsing without login leaves without storing consent: the next start asks again
        app.click("仅浏览题库（不登录）")
        assertEquals("rank", app.route())
        app.restart()
        assertEquals("login", app.route())

        app.type("手机号", "13800000001")
        // The agreement checkbox is the one toggleable node, and it is scrolled into view before
        // the click.
        app.compose.onNode(isToggleable()).performScrollTo().performClick()
        app.click("获取验证码")
        // Consent is stored as soon as the code is requested with the box ticked.
        assertTrue(PrivacyPrefs.agreed)
        assertTrue(app.waitUntil { ShadowToast.getTextOfLatestToast() == "验证码已发送" })
        // With consent stored but no login, a restart skips login and opens the rank choice.
        app.restart()
        assertEquals("rank", app.route())
    }

    @Test
    fun rankIsChosenOnceAndOnlyThirdOfficerIsOpen() {
        // Writing agreed into the privacy prefs makes the restart skip the login screen.
        app.prefs("privacy").edit().putBoolean("agreed", true).commit()
        app.restart()
        assertEquals("rank", app.route())
        app.click("大副")
        // A higher rank is refused with a toast and the route stays on rank.
        assertEquals("这条路对应更高等级，先攒够航龄再来", ShadowToast.getTextOfLatestToast())
        assertEquals("rank", app.route())
        app.click("三副")
        assertEquals("home", app.route())
        // The choice persists, so the restart goes straight to home.
        app.restart()
        assertEquals("home", app.route())
    }

    @Test
    fun bottomBarSwitchesTheFourTabs() {
        app.prefs("privacy").edit().putBoolean("agreed", true).commit()
        // Setting the rank name as well skips both first-start screens.
        app.prefs("rank").edit().putString("name", "三副").commit()
        app.restart()
        // Pairs each bottom-bar label with its route; 高中 comes last and returns to home.
        for ((label, route) in listOf("大学" to "english", "听力" to "board", "我的" to "mine", "高中" to "home")) {
            app.click(label)
            assertEquals(route, app.route())
        }
    }
}
