/*
 * Boots the app through Robolectric with fixed_origin pointed at a BackendStub, and builds
 * MainActivity on a fresh install. It then walks the visible view tree and prints every non-blank
 * text. It checks the empty-subscription label, the power button text and that the first card is
 * visible.
 */
package com.raldarex.vpn

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import backend.BackendStub
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /** Starts the app as Android does and prints the texts the main screen shows (the README's start). */
    @Test
    fun startsAndShowsPanel() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is RaldarexApp)
        // The fixed address names the backend stand-in on this machine.
        val backend = BackendStub(Files.createTempDirectory("backend"), 0).apply { start() }
        app.getSharedPreferences("raldarex", Context.MODE_PRIVATE).edit().putString("fixed_origin", backend.origin()).commit()
        Robolectric.buildActivity(MainActivity::class.java).setup().use { controller ->
            val a = controller.get()
            val texts = mutableListOf<String>()
            // A hidden view's whole subtree is skipped, so only what the user can see is printed.
            fun walk(v: View) {
                if (v.visibility != View.VISIBLE) return
                if (v is TextView && v.text.isNotBlank()) texts += v.text.toString()
                if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
            }
            walk(a.binding.constraintRoot)
            println("Main screen:\n" + texts.joinToString("\n") { "  $it" })
            // With no subscription imported the header says so and the power button shows its off
            // text.
            assertEquals("Нет подписки", a.binding.textSecond.text.toString())
            assertEquals("ВЫКЛ", a.binding.buttonEighth.text.toString())
            assertEquals(View.VISIBLE, a.binding.cardFirst.visibility)
        }
        backend.stop()
    }
}
