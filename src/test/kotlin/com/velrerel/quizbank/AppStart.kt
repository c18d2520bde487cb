package com.velrerel.quizbank

import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start (README's run command): the server stand-in on 127.0.0.1, then MainActivity launched as the
 * launcher does, on a fresh install (-Dagreed=true -Drank=三副: consent given and rank chosen before).
 * Optionally -Droute=… is navigated to, then -Dsteps="A;B;label=value" are done in order: click the text A,
 * then B, type value into the field labelled label, go to the route R for "@R". Prints the texts on screen and saves
 * target/screenshots/start.png (-Dshot=name). Left out of the normal test run.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h780dp-xxhdpi")
class AppStart {
    @get:Rule
    val app = App(agreed = System.getProperty("agreed") == "true", rank = System.getProperty("rank"), guideSkipped = System.getProperty("rank") != null)

    @Test
    fun start() {
        System.getProperty("route")?.takeIf { it.isNotBlank() }?.let { app.navigate(it) }
        app.settle(1000)
        System.getProperty("steps")?.split(';')?.filter { it.isNotBlank() }?.forEach { step ->
            val eq = step.indexOf('=')
            if (step.startsWith("@")) app.navigate(step.drop(1))
            else if (eq > 0) app.type(step.substring(0, eq), step.substring(eq + 1)) else app.click(step)
            app.settle(1000)
        }
        println("route: " + app.route())
        app.texts().forEach { println("  | $it") }
        println("screenshot: " + app.screenshot(System.getProperty("shot") ?: "start").absolutePath)
    }
}
