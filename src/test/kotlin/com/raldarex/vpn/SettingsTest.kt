/*
 * Robolectric tests of MainActivity's settings screen. Each test starts with auto_update off and
 * two saved subscriptions, One and then Two, so Two is active when the activity is built. The
 * activity is torn down after each test. The dialog helpers act on the most recent AlertDialog and
 * then idle the main looper, so the handlers posted by a click have run before the asserts read
 * Prefs or the views.
 */
package com.raldarex.vpn

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The settings switches, the saved subscriptions, the cabinet and support links. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var a: MainActivity

    /**
     * TLS vless node with a fixed id; the same host and name give the same raw, which the asserts
     * compare against.
     */
    private fun node(host: String, name: String) =
        SubParser.parseVless("vless://11111111-2222-3333-4444-555555555555@$host:443?security=tls#$name")

    @Before
    fun setUp() {
        val ctx: Context = RuntimeEnvironment.getApplication()
        // Stored with commit before the activity is built, so its startup already sees auto_update
        // off.
        ctx.getSharedPreferences("raldarex", Context.MODE_PRIVATE).edit().putBoolean("auto_update", false).commit()
        Prefs.upsertAndActivate(ctx, "https://one.test/sub/1", listOf(node("one.test", "One")), node("one.test", "One"))
        Prefs.upsertAndActivate(ctx, "https://two.test/sub/2", listOf(node("two.test", "Two")), node("two.test", "Two"))
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        a = controller.get()
    }

    @After
    fun tearDown() = controller.pause().stop().destroy().let { }

    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun pickItem(index: Int) {
        val list = dialog().listView
        // An item click needs the row view, which is built here from the list's adapter.
        list.performItemClick(list.adapter.getView(index, null, list), index, list.adapter.getItemId(index))
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun press(which: Int) {
        dialog().getButton(which).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun switchesSaveTheirKeysAndTakeEffect() {
        // reads[i] is the key that switches[i] must show and save; the two lists pair by index.
        val reads = listOf<(Context) -> Boolean>(
            Prefs::autoConnect, Prefs::autoFailover, Prefs::autoRefresh, Prefs::autoUpdate, Prefs::bypassRu,
            Prefs::tlsFragment, Prefs::compactHome, Prefs::confirmDisconnect, Prefs::preferFastest, Prefs::showTrafficHome
        )
        val switches = with(a.binding) {
            listOf(switchFirst, switchSecond, switchThird, switchFourth, switchFifth, switchSixth, switchSeventh, switchEighth, switchNinth, switchTenth)
        }
        switches.forEachIndexed { i, sw ->
            assertEquals("switch $i shows its key", reads[i](a), sw.isChecked)
            val json = Prefs.liveJson(a)
            sw.performClick()
            assertEquals("switch $i saves its key", sw.isChecked, reads[i](a))
            // Only the fifth and sixth switches, bypassRu and tlsFragment, must also change the
            // stored config.
            if (i == 4 || i == 5) assertNotEquals("switch $i rebuilds the config", json, Prefs.json(a))
        }
        // At this point cardThird and textSixth are hidden; after chipFirst is clicked, only
        // switches 0, 1, 4, 5 and 8 stay visible.
        assertEquals(View.GONE, a.binding.cardThird.visibility)
        assertEquals(View.GONE, a.binding.textSixth.visibility)
        a.findViewById<com.google.android.material.chip.Chip>(R.id.chipFirst)!!.performClick()
        assertEquals(listOf(0, 1, 4, 5, 8), switches.indices.filter { switches[it].visibility == View.VISIBLE })
    }

    @Test
    fun savedSubscriptionsActivateRenameDelete() {
        // One row per saved subscription; clicking the first activates One and makes its node the
        // live raw.
        assertEquals(2, a.binding.linearSecond.childCount)
        a.binding.linearSecond.getChildAt(0).performClick()
        assertEquals("https://one.test/sub/1", Prefs.activeSubscription(a)!!.url)
        assertEquals(node("one.test", "One").raw, Prefs.raw(a))

        // In this button's list, item 2 opens the rename dialog, whose text field editTextIn
        // finds.
        a.binding.buttonSeventeenth.performClick()
        pickItem(2)
        editTextIn(dialog().window!!.decorView)!!.setText("Home")
        press(DialogInterface.BUTTON_POSITIVE)
        assertEquals("Home", Prefs.activeSubscription(a)!!.displayName())
        assertEquals("Home", a.binding.textSecond.text.toString())

        a.binding.buttonSeventeenth.performClick()
        // Item 3 asks to delete the active subscription; confirming leaves only Two, with a toast
        // and one row.
        pickItem(3)
        press(DialogInterface.BUTTON_POSITIVE)
        assertEquals(listOf("https://two.test/sub/2"), Prefs.subscriptions(a).map { it.url })
        assertEquals("Подписка удалена", ShadowToast.getTextOfLatestToast())
        assertEquals(1, a.binding.linearSecond.childCount)
    }

    @Test
    fun cabinetAndSupportOpenTheirLinks() {
        // With no cabinet link saved, the button shows a toast and hides itself; saving links and
        // refreshing the UI brings it back.
        a.binding.buttonSixth.performClick()
        assertEquals("Ссылка кабинета ещё не известна", ShadowToast.getTextOfLatestToast())
        assertEquals(View.GONE, a.binding.buttonSixth.visibility)
        Prefs.saveCabinetUrl(a, "https://cab.test/app/cabinet")
        Prefs.saveSupportUrl(a, "https://t.me/help_bot")
        a.refreshAllUi()
        assertEquals(View.VISIBLE, a.binding.buttonSixth.visibility)
        a.binding.buttonSixth.performClick()
        // The cabinet button opens its saved URL; the support button is checked for ACTION_VIEW on
        // its URL too.
        assertEquals("https://cab.test/app/cabinet", shadowOf(a).nextStartedActivity.dataString)
        a.binding.buttonSeventh.performClick()
        val support = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, support.action)
        assertEquals("https://t.me/help_bot", support.dataString)
    }
}

/**
 * Depth-first search of a view tree; returns the first EditText met, or null.
 */
private fun editTextIn(v: View): EditText? =
    v as? EditText ?: (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { editTextIn(g.getChildAt(it)) } }
