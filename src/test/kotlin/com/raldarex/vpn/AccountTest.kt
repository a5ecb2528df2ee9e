/*
 * Drives MainActivity against a BackendStub that serves files from a temporary directory. Each
 * test writes an account properties file, imports the link to sub/tok through the main screen, and
 * waits for the account to arrive. It then checks the stored Prefs, the texts shown and what a
 * button starts. setUp must point fixed_origin at the stub and set a device id before the activity
 * is built. tearDown shuts the activity down before it stops the server and deletes the directory.
 */
package com.raldarex.vpn

import android.content.Context
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AlertDialog
import app.support.AppUtils
import backend.BackendStub
import java.io.File
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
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

/** The account status, renewal and the device limit, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class AccountTest {
    /**
     * The same id sits in the imported link and names the account file, so the link and the
     * account describe one user.
     */
    private val uuid = "11111111-2222-3333-4444-555555555555"
    private lateinit var dir: File
    private lateinit var stub: BackendStub
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var a: MainActivity
    private val ctx: Context = RuntimeEnvironment.getApplication()
    /**
     * Epoch seconds thirty days and one hour ahead; the extra hour keeps the whole-day count at 30
     * while the test runs, which the " · 30 дн." check needs.
     */
    private val expires = System.currentTimeMillis() / 1000 + 30 * 86400 + 3600

    @Before
    fun setUp() {
        dir = Files.createTempDirectory("backend").toFile()
        // Port 0 lets the stub take a free port, and origin() reports the address it got.
        stub = BackendStub(dir.toPath(), 0).apply { start() }
        // commit() writes synchronously, so the values are stored before the activity below reads
        // them.
        ctx.getSharedPreferences("raldarex", Context.MODE_PRIVATE).edit()
            .putString("fixed_origin", stub.origin()).putBoolean("auto_update", false).commit()
        // Tests later switch this id to look like a second device to the same account.
        useDevice("and-phone")
        // The link ${origin}/sub/tok is answered from this file, which holds one node with the
        // shared id.
        write("sub/tok.txt", "vless://$uuid@127.0.0.1:1?pbk=K#Alpha")
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        a = controller.get()
    }

    @After
    fun tearDown() {
        // The activity goes through its full shutdown before the server stops and its files are
        // removed.
        controller.pause().stop().destroy()
        stub.stop()
        dir.deleteRecursively()
    }

    private fun useDevice(id: String) =
        ctx.getSharedPreferences("raldarex_device", Context.MODE_PRIVATE).edit().putString("device_id", id).commit()

    private fun write(path: String, text: String) = File(dir, path).apply { parentFile!!.mkdirs(); writeText(text) }

    /**
     * Upload and download are 1 GiB each and total is 10 GiB, so the traffic line reads 2.00 of
     * 10.00 ГБ; extra appends test-specific keys such as ip_limit or enabled.
     */
    private fun account(extra: String) = write(
        "accounts/$uuid.properties",
        "name=Ivan\nexpires=$expires\nupload=${1L shl 30}\ndownload=${1L shl 30}\ntotal=${10L shl 30}\n" +
            "cabinet_url=${stub.origin()}/app/cabinet\n$extra"
    )


    /**
     * The import click returns before the work finishes, so the helper polls for lastAccount and
     * then idles the main looper to run the UI updates posted after it.
     */
    private fun importAndRefresh() {
        a.binding.editText.setText("${stub.origin()}/sub/tok")
        a.binding.buttonFirst.performClick()
        waitUntil("import and account") { a.lastAccount != null }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Throws if the latest dialog is not an AlertDialog or has no message view.
     */
    private fun dialogMessage() =
        (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<android.widget.TextView>(android.R.id.message)!!.text.toString()

    @Test
    fun liveAccountShowsExpiryTrafficAndCabinet() {
        account("ip_limit=3\n")
        importAndRefresh()
        assertEquals("Ivan", a.lastAccount!!.name)
        assertEquals(expires, Prefs.expireAt(a))
        assertEquals(10L shl 30, Prefs.totalBytes(a))
        // Only the end is checked, because the text before " · 30 дн." is not fixed here.
        assertTrue(a.binding.textFifth.text.toString(), a.binding.textFifth.text.endsWith(" · 30 дн."))
        assertEquals("Трафик: 2.00 ГБ из 10.00 ГБ", a.binding.textSixth.text.toString())
        assertEquals("${stub.origin()}/app/cabinet", Prefs.cabinetUrl(a))
        assertEquals(View.VISIBLE, a.binding.buttonSixth.visibility)
        assertNull(AppUtils.accessBlockReason(a))
        Prefs.saveCabinetUrl(a, "https://service.example/app/cabinet") // the backend's host over https stays so
        a.binding.buttonSixth.performClick()
        // The click must start an activity whose data is exactly the saved cabinet URL.
        assertEquals("https://service.example/app/cabinet", shadowOf(a).nextStartedActivity.dataString)
    }

    @Test
    fun blockedAccountRefusesTheStartAndOffersRenewal() {
        // enabled=false plus a block_reason is the blocked case; the reason text is expected
        // verbatim in three places below.
        account("enabled=false\nblock_reason=Оплата не поступила\n")
        importAndRefresh()
        assertEquals("Оплата не поступила", AppUtils.accessBlockReason(a))
        assertEquals(View.VISIBLE, a.binding.buttonSixteenth.visibility)
        // Pressing the power button on a blocked account shows the reason in the status line and a
        // dialog, and must start no service.
        a.binding.buttonEighth.performClick()
        assertEquals("Оплата не поступила", a.binding.textTenth.text.toString())
        assertEquals("Оплата не поступила", dialogMessage())
        assertNull(shadowOf(a).nextStartedService)
    }

    @Test
    fun deviceLimitFromTheAccountShowsCapAndCount() {
        account("ip_limit=1\n")
        importAndRefresh()
        // With ip_limit=1 and this device already counted, a new id makes the next registration a
        // second device.
        useDevice("and-second-phone")
        a.binding.buttonFourteenth.performClick()
        waitUntil("device limit") { Prefs.deviceLimitBlocked(a) }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, Prefs.deviceLimitCap(a))
        assertEquals(1, Prefs.deviceLimitUsed(a))
        // Cap and count both come from the account, 1 of 1.
        assertEquals("Лимит устройств: 1 из 1", a.binding.textEighth.text.toString())
        a.binding.buttonEighteenth.performClick()
        assertTrue(dialogMessage(), dialogMessage().endsWith("\nУстройств: 1 из 1"))
    }
}
