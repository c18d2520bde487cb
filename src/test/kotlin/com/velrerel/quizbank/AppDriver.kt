package com.velrerel.quizbank

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onRoot
import androidx.navigation.NavHostController
import java.io.File
import org.robolectric.Shadows.shadowOf

/** Test-side driver of the app as a person uses it: texts on screen, the nav controller, screenshots. */
class AppDriver(val rule: AndroidComposeTestRule<*, MainActivity>) {
    val activity get() = rule.activity

    /** Every text and editable text on screen, in layout order. */
    fun texts(): List<String> {
        rule.waitForIdle()
        val out = ArrayList<String>()
        fun walk(n: SemanticsNode) {
            n.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
            n.config.getOrNull(SemanticsProperties.EditableText)?.let { out += it.text }
            n.children.forEach(::walk)
        }
        walk(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode())
        return out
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
        rule.runOnUiThread { nav().navigate(route) }
        rule.waitForIdle()
    }

    fun route(): String? = nav().currentBackStackEntry?.destination?.route

    /** The window as drawn, by PixelCopy (needs @GraphicsMode(NATIVE)), saved as target/screenshots/[name].png. */
    fun screenshot(name: String): File {
        rule.waitForIdle()
        val window = activity.window
        val bitmap = Bitmap.createBitmap(window.decorView.width, window.decorView.height, Bitmap.Config.ARGB_8888)
        var result = -1
        PixelCopy.request(window, bitmap, { result = it }, Handler(Looper.getMainLooper()))
        shadowOf(Looper.getMainLooper()).idle()
        check(result == PixelCopy.SUCCESS) { "PixelCopy result $result" }
        val dir = File(System.getProperty("qb.screenshot.dir") ?: "target/screenshots").apply { mkdirs() }
        return File(dir, "$name.png").also { f -> f.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) } }
    }
}
