package com.velrerel.quizbank

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.navigation.NavHostController
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.IdlingRegistry
import androidx.test.espresso.IdlingResource
import com.velrerel.quizbank.data.Progress
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.StubServer

/**
 * The app as a person runs it, for tests and the start: the server stand-in on 127.0.0.1, MainActivity
 * launched as the launcher does, the texts on screen, clicks, the nav controller, screenshots, and a
 * restart that ends the "process" (the app's singletons) but keeps its files.
 * [agreed]/[rank]/[guideSkipped] are stored before the first launch (consent given, rank chosen, resource
 * guide skipped), so the app opens on home.
 */
@OptIn(androidx.compose.ui.test.ExperimentalTestApi::class)
class App(private val agreed: Boolean = true, private val rank: String? = "三副", private val guideSkipped: Boolean = true) : TestRule {
    val compose = createEmptyComposeRule(MainResuming())
    lateinit var scenario: ActivityScenario<MainActivity>
    val ctx: Context get() = ApplicationProvider.getApplicationContext()

    override fun apply(base: Statement, description: Description): Statement = compose.apply(object : Statement() {
        override fun evaluate() {
            endProcess()
            if (agreed) prefs("privacy").edit().putBoolean("agreed", true).commit()
            if (rank != null) prefs("rank").edit().putString("name", rank).commit()
            if (guideSkipped) com.velrerel.quizbank.api.ResourceRepo.setGuideSkipped(ctx, true)
            IdlingRegistry.getInstance().register(layOutDialogs)
            launch()
            try { base.evaluate() } finally { scenario.close(); IdlingRegistry.getInstance().unregister(layOutDialogs); endProcess() }
        }
    }, description)

    /**
     * Robolectric lays a dialog window out only once: a compose dialog whose content asks for a new measure
     * (a text field in it) would never idle. While the test waits for idle, such roots are laid out here.
     */
    private val layOutDialogs = object : IdlingResource {
        override fun getName() = "dialog layout"
        override fun registerIdleTransitionCallback(callback: IdlingResource.ResourceCallback?) {}
        override fun isIdleNow(): Boolean {
            fun walk(v: View) {
                if (v is ViewRootForTest && v.hasPendingMeasureOrLayout) v.measureAndLayoutForTest()
                (v as? ViewGroup)?.let { g -> repeat(g.childCount) { walk(g.getChildAt(it)) } }
            }
            val wm = WindowManagerGlobal.getInstance()
            (WindowManagerGlobal::class.java.getDeclaredField("mViews").apply { isAccessible = true }.get(wm) as List<*>).filterIsInstance<View>().forEach(::walk)
            return true
        }
    }

    fun prefs(name: String): SharedPreferences = ctx.getSharedPreferences(name, Context.MODE_PRIVATE)

    fun launch() {
        scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.waitForIdle()
    }

    /** Closes the app and starts it again from the launcher, with its stored data and nothing in memory. */
    fun restart() {
        scenario.close()
        endProcess()
        launch()
    }

    val activity: MainActivity get() { var a: MainActivity? = null; scenario.onActivity { a = it }; return a!! }

    /** Every text and editable text on screen (all windows: dialogs too), in layout order. */
    fun texts(): List<String> {
        compose.waitForIdle()
        val out = ArrayList<String>()
        fun walk(n: SemanticsNode) {
            n.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
            n.config.getOrNull(SemanticsProperties.EditableText)?.let { out += it.text }
            n.children.forEach(::walk)
        }
        compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach(::walk)
        return out
    }

    fun shows(text: String): Boolean = texts().any { text in it }

    /** Clicks the first node showing [text], scrolling it into view first (also rows of a lazy list not yet composed). */
    fun click(text: String, substring: Boolean = false) {
        val matcher = hasText(text, substring = substring)
        if (compose.onAllNodes(matcher).fetchSemanticsNodes().isEmpty()) {
            val lists = compose.onAllNodes(hasScrollToNodeAction())
            for (i in 0 until lists.fetchSemanticsNodes().size) if (runCatching { lists[i].performScrollToNode(matcher) }.isSuccess) break
        }
        val node = compose.onAllNodes(matcher)[0]
        runCatching { node.performScrollTo() }
        node.performClick()
        compose.waitForIdle()
    }

    /** Clicks the first clickable node showing exactly [text] (a button, not a label of the same words). */
    fun button(text: String) {
        compose.onAllNodes(hasText(text) and hasClickAction())[0].also { runCatching { it.performScrollTo() } }.performClick()
        compose.waitForIdle()
    }

    /** The text of the latest toast. */
    fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

    /** Waits until the latest toast is [text]. */
    fun waitToast(text: String) = assertTrue("toast $text, saw ${toast()}", waitUntil { toast() == text })

    /** Types [value] into the text field labelled (or holding the placeholder) [label]. */
    fun type(label: String, value: String) {
        compose.onAllNodes(hasSetTextAction() and hasText(label, substring = true))[0].performTextReplacement(value)
        compose.waitForIdle()
    }

    /** The NavHostController that AppRoot remembers, found in the root composition's slot table. */
    fun nav(): NavHostController {
        fun field(o: Any, name: String): Any? {
            var c: Class<*>? = o.javaClass
            while (c != null) {
                c.declaredFields.firstOrNull { it.name == name }?.let { it.isAccessible = true; return it.get(o) }
                c = c.superclass
            }
            return null
        }
        fun composeView(v: View): View? = if (v.javaClass.simpleName == "AndroidComposeView") v
            else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { composeView(g.getChildAt(it)) } }
        val view = composeView(activity.window.decorView)!!
        val wrapped = view.getTag(androidx.compose.ui.R.id.wrapped_composition_tag)!!
        val table = field(field(wrapped, "original")!!, "slotTable")!!
        @Suppress("UNCHECKED_CAST")
        return (field(table, "slots") as Array<Any?>).first { it is NavHostController } as NavHostController
    }

    fun navigate(route: String) {
        scenario.onActivity { nav().navigate(route) }
        compose.waitForIdle()
    }

    fun route(): String? = nav().currentBackStackEntry?.destination?.route

    /** Lets [ms] of app time pass (delays, timers, animations) and background work finish, then the UI settle. */
    fun settle(ms: Long = 300) {
        repeat(5) {
            Thread.sleep(20)
            compose.mainClock.advanceTimeBy(ms / 5)
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms / 5))
            compose.waitForIdle()
        }
    }

    /** Waits up to [ms] until [cond] holds, idling the UI in between. */
    fun waitUntil(ms: Long = 5000, cond: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) { if (cond()) return true; settle(100) }
        return cond()
    }

    /** The window as drawn, by PixelCopy (needs @GraphicsMode(NATIVE)), saved as target/screenshots/[name].png. */
    fun screenshot(name: String): File {
        compose.waitForIdle()
        val window = activity.window
        val bitmap = Bitmap.createBitmap(window.decorView.width, window.decorView.height, Bitmap.Config.ARGB_8888)
        var result = -1
        PixelCopy.request(window, bitmap, { result = it }, Handler(Looper.getMainLooper()))
        shadowOf(Looper.getMainLooper()).idle()
        check(result == PixelCopy.SUCCESS) { "PixelCopy result $result" }
        val dir = File(System.getProperty("qb.screenshot.dir") ?: "target/screenshots").apply { mkdirs() }
        return File(dir, "$name.png").also { f -> f.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) } }
    }

    /**
     * The composition's dispatcher: as on a device, the app's effects go on on the main thread. A
     * continuation that resumes off it (after withContext(IO), say) is posted to the main looper; on it,
     * it runs at once. It always asks to dispatch, since compose's test interceptor asks only once.
     */
    @Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
    private class MainResuming : kotlinx.coroutines.test.TestDispatcher() {
        private val inPlace = kotlinx.coroutines.test.UnconfinedTestDispatcher()
        override val scheduler get() = inPlace.scheduler
        override fun isDispatchNeeded(context: kotlin.coroutines.CoroutineContext) = true
        override fun dispatch(context: kotlin.coroutines.CoroutineContext, block: Runnable) {
            if (Looper.myLooper() != Looper.getMainLooper()) Handler(Looper.getMainLooper()).post(block) else block.run()
        }
    }

    companion object {
        /** Base URL of the server stand-in; the app reads it from quizbank.baseUrl, never its given address. */
        val server: String = StubServer.start().also { System.setProperty("quizbank.baseUrl", it) }

        private val guards = setOf("initialized", "inited", "loaded", "done")

        /**
         * Ends the app's "process" as far as one JVM allows: the database is closed and every object's
         * load-once guard, context and preferences handle is dropped, so the next launch loads from the
         * files again (the files of this test's app, which Robolectric makes new for each test).
         */
        fun endProcess() {
            server
            Thread.sleep(300) // the app's pending database writes (Progress writes on IO)
            val root = File(System.getProperty("qb.classes.dir") ?: "target/classes", "com/velrerel/quizbank")
            val loader = App::class.java.classLoader
            root.walk().filter { it.name.endsWith(".class") }.forEach { f ->
                val name = "com.velrerel.quizbank." + f.relativeTo(root).path.removeSuffix(".class").replace('/', '.')
                val c = runCatching { Class.forName(name, false, loader) }.getOrNull() ?: return@forEach
                if (c.declaredFields.none { it.name == "INSTANCE" }) return@forEach
                for (fd in c.declaredFields) {
                    if (!java.lang.reflect.Modifier.isStatic(fd.modifiers) || java.lang.reflect.Modifier.isFinal(fd.modifiers)) continue
                    fd.isAccessible = true
                    when {
                        fd.type == Boolean::class.javaPrimitiveType && fd.name in guards -> fd.setBoolean(null, false)
                        Context::class.java.isAssignableFrom(fd.type) || SharedPreferences::class.java.isAssignableFrom(fd.type) -> fd.set(null, null)
                    }
                }
            }
            com.velrerel.quizbank.api.ProfileRepo.clear()
            // closes the database and loads this app's files again, as the next process would
            Progress.reload(ApplicationProvider.getApplicationContext())
        }
    }
}
