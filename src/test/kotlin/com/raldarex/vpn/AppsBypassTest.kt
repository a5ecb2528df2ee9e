/*
 * Checks the per-app bypass screen with packages installed into Robolectric's package manager.
 * setUp installs four packages, gives one of them a launcher entry and pre-ticks one package in
 * Prefs. The tests then open the screen from the main screen or directly and wait for its list to
 * fill. The first test filters, ticks and saves, and then checks the stored set and the main
 * screen's count. The second changes ticks, leaves with Back, and checks that the stored set is
 * unchanged.
 */
package com.raldarex.vpn

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.graphics.Typeface
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTypeface

/** The per-app bypass screen, opened from the main screen, on apps installed in the run. */
@RunWith(RobolectricTestRunner::class)
class AppsBypassTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // Nothing may reach 203.0.113.10: the fixed origin names a closed loopback port.
        ctx.getSharedPreferences("raldarex", Context.MODE_PRIVATE).edit().putString("fixed_origin", "http://127.0.0.1:9").commit()
        val pm = shadowOf(ctx.packageManager)
        // Only packages built with internet=true request INTERNET.
        fun install(pkg: String, label: String, internet: Boolean) = pm.installPackage(PackageInfo().apply {
            packageName = pkg
            applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
            if (internet) requestedPermissions = arrayOf(Manifest.permission.INTERNET)
        })
        // Browser and Mail qualify by INTERNET, Maps only through the launcher entry added below,
        // and Silent by neither.
        install("org.example.browser", "Browser", true)
        install("org.example.mail", "Mail", true)
        install("org.example.maps", "Maps", false)
        install("org.example.silent", "Silent", false) // neither launcher entry nor INTERNET: not listed
        // This launcher entry is the only way Maps can reach the list.
        pm.addResolveInfoForIntent(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "org.example.maps"; name = "Main" } })
        // Browser starts ticked, so the first row is expected checked and the later save must keep
        // it.
        Prefs.saveBypassApps(ctx, setOf("org.example.browser"))
    }


    /**
     * Every child of the list is cast to CheckBox, so any other kind of row would throw here.
     */
    private fun rows(a: AppsBypassActivity) = a.findViewById<LinearLayout>(R.id.bypassList)!!.let { l ->
        (0 until l.childCount).map { l.getChildAt(it) as CheckBox }
    }

    /**
     * The list fills after the activity starts, so rows are read only once at least one exists.
     */
    private fun loaded(a: AppsBypassActivity): List<CheckBox> {
        waitUntil("the app list") { rows(a).isNotEmpty() }
        return rows(a)
    }

    @Test
    fun filterTickSaveFromMainScreen() {
        Robolectric.buildActivity(MainActivity::class.java).setup().use { main ->
            main.get().binding.buttonTwelfth.performClick()
            val started = shadowOf(main.get()).nextStartedActivity
            assertEquals(AppsBypassActivity::class.java.name, started.component!!.className)
            Robolectric.buildActivity(AppsBypassActivity::class.java, started).setup().use { c ->
                val a = c.get()
                val all = loaded(a)
                // Each row's tag is its package name; three rows, with Silent left out.
                assertEquals(listOf("org.example.browser", "org.example.mail", "org.example.maps"), all.map { it.tag })
                // A row's text is the label, a newline, then the package name.
                assertEquals("Browser\norg.example.browser", all[0].text.toString())
                assertEquals(listOf(true, false, false), all.map { it.isChecked })
                // Fonts from SwitchSupplier kinds 0 and 1.
                val title = a.findViewById<TextView>(R.id.bypassTitle)!!.typeface
                assertEquals(ShadowTypeface.FontDesc("sans-serif-medium", Typeface.BOLD), shadowOf(title).fontDescription)
                assertEquals(Typeface.DEFAULT, a.findViewById<EditText>(R.id.bypassSearch)!!.typeface)
                assertTrue(all.all { it.typeface == Typeface.DEFAULT })

                // "MA" keeps Mail and Maps and drops Browser, so the match ignores case.
                a.findViewById<EditText>(R.id.bypassSearch)!!.setText("MA")
                val shown = rows(a)
                assertEquals(listOf("org.example.mail", "org.example.maps"), shown.map { it.tag })
                // Both shown rows start unticked, so each click ticks one.
                shown.forEach { it.performClick() }
                a.findViewById<Button>(R.id.bypassSave)!!.performClick()
                assertTrue(a.isFinishing)
            }
            // Saving merges the new ticks with Browser, which the filter hid but which stayed
            // ticked.
            assertEquals(setOf("org.example.browser", "org.example.mail", "org.example.maps"), Prefs.bypassApps(ctx))
            // Pausing and resuming makes the main screen show the new count of three.
            main.pause().resume()
            assertEquals("3 приложений вне VPN", main.get().binding.textTwelfth.text.toString())
        }
    }

    @Test
    fun backSavesNothing() {
        Robolectric.buildActivity(AppsBypassActivity::class.java).setup().use { c ->
            val a = c.get()
            // Every row is toggled, then Back is pressed, so the stored set must still hold only
            // Browser.
            loaded(a).forEach { it.performClick() }
            a.findViewById<Button>(R.id.bypassBack)!!.performClick()
            assertTrue(a.isFinishing)
        }
        assertEquals(setOf("org.example.browser"), Prefs.bypassApps(ctx))
    }
}
