package com.velrerel.quizbank

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.StubServer

/**
 * The start (README's run command): the server stand-in on 127.0.0.1, then MainActivity launched as the
 * launcher does; optionally -Droute=… is navigated to. Prints the texts on screen and saves
 * target/screenshots/start.png. Left out of the normal test run.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h780dp-xxhdpi")
class AppStart {
    init { System.setProperty("quizbank.baseUrl", StubServer.start()) }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        val app = AppDriver(rule)
        System.getProperty("route")?.takeIf { it.isNotBlank() }?.let { app.navigate(it) }
        println("route: " + app.route())
        app.texts().forEach { println("  | $it") }
        println("screenshot: " + app.screenshot("start").absolutePath)
    }
}
