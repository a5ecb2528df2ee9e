package com.raldarex.vpn

import android.app.Application
import android.app.Dialog
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import app.core.UpdateManager
import backend.BackendStub
import java.io.File
import java.io.RandomAccessFile
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.TimeUnit

/** Check for an update (by hand and by itself), download it from the backend stand-in and install it. */
@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    private lateinit var dir: File
    private lateinit var stub: BackendStub
    private lateinit var app: Application

    @Before
    fun setUp() {
        dir = Files.createTempDirectory("update").toFile()
        stub = BackendStub(dir.toPath(), 0).apply { start() }
        app = RuntimeEnvironment.getApplication()
        app.getSharedPreferences("raldarex", Context.MODE_PRIVATE).edit().putString("fixed_origin", stub.origin()).commit()
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        assertEquals(188L, UpdateManager.getVersionCode(app))
        // FileProvider caches its roots per process, and Robolectric gives each test another data dir.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    @After
    fun tearDown() {
        stub.stop()
        dir.deleteRecursively()
    }

    /** Publishes version 190 with an APK of [size] bytes (its sha256 goes into version.json). */
    private fun publish(size: Long, rollout: Int = 100, fill: Int = 0) {
        File(dir, "app").mkdirs()
        RandomAccessFile(File(dir, "app/raldarex-190.apk"), "rw").use { f ->
            f.setLength(size)
            f.write(ByteArray(4096) { (it + fill).toByte() })
        }
        File(dir, "app/version.properties")
            .writeText("versionCode=190\nversionName=1.9.0\napk=raldarex-190.apk\nota_rollout_pct=$rollout\n")
    }


    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    private fun dialogTexts(d: Dialog) = texts(d.window!!.decorView)

    private fun clickUpdate(a: MainActivity): Dialog {
        a.binding.buttonThirteenth.performClick()
        waitUntil("the update dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
        return ShadowDialog.getLatestDialog()
    }

    private fun notification(id: Int): Notification? =
        shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(id)

    private fun assertInstallStarted() {
        waitUntil("the install intent") { shadowOf(app).peekNextStartedActivity() != null }
        val install = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("content", install.data!!.scheme)
        assertEquals("com.raldarex.vpn.files", install.data!!.authority)
        waitUntil("the ready notification") { notification(43) != null }
        assertEquals(100, notification(42)!!.extras.getInt(Notification.EXTRA_PROGRESS))
        assertFalse(UpdateManager.updateRunning.get())
    }

    @Test
    fun manualCheckDownloadsAndInstalls() {
        publish(40L shl 20)
        Robolectric.buildActivity(MainActivity::class.java).setup().use { c ->
            val dialog = clickUpdate(c.get())
            assertTrue(dialogTexts(dialog).toString(), "Обновление 1.9.0" in dialogTexts(dialog))
            assertEquals("Доступно 1.9.0", c.get().binding.textTenth.text.toString())
            assertEquals(View.VISIBLE, c.get().binding.imageView.visibility)
            (dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            assertInstallStarted()
            assertEquals("Откройте установщик и подтвердите обновление", ShadowToast.getTextOfLatestToast())
        }
    }

    @Test
    fun wrongSha256EndsInErrorToast() {
        publish(200_000)
        Robolectric.buildActivity(MainActivity::class.java).setup().use { c ->
            val dialog = clickUpdate(c.get()) as AlertDialog
            publish(200_000, fill = 1) // the APK changes after version.json named its sha256
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            waitUntil("the error toast") { ShadowToast.getTextOfLatestToast() != null }
            assertEquals(1, ShadowToast.shownToastCount()) // kind 5's: no install, no "повреждён"
            assertEquals("${stub.origin()}/app/raldarex-190.apk", Prefs.pendingUpdate(app)) // kept for a retry
            assertFalse(File(app.cacheDir, "updates/update.apk").exists())
            assertFalse(UpdateManager.updateRunning.get())
            assertNull(shadowOf(app).nextStartedActivity)
            assertNull(notification(43))
        }
    }

    @Test
    fun outsideRolloutOffersNothing() {
        publish(200_000, rollout = 0)
        Robolectric.buildActivity(MainActivity::class.java).setup().use { c ->
            val dialog = clickUpdate(c.get())
            assertTrue(dialogTexts(dialog).any { "вне канарейки (0%)" in it })
            assertEquals("Канарейка 0%", c.get().binding.textTenth.text.toString())
            assertEquals(View.GONE, c.get().binding.imageView.visibility)
            assertEquals("", Prefs.pendingUpdate(app))
            assertFalse(UpdateManager.updateRunning.get())
        }
    }

    @Test
    fun retryInstallsAPendingUpdateFromTheUpdateOrigin() {
        publish(40L shl 20)
        Robolectric.buildActivity(MainActivity::class.java).setup().use { c ->
            Prefs.savePendingUpdate(app, stub.origin().replace("127.0.0.1", "localhost") + "/app/raldarex-190.apk")
            c.get().binding.buttonNineteenth.performClick() // neither trusted nor an update origin: dropped
            assertEquals("", Prefs.pendingUpdate(app))
            val dialog = clickUpdate(c.get()) as AlertDialog
            publish(40L shl 20, fill = 1) // the APK changes after version.json named its sha256
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            waitUntil("the failed download") { !UpdateManager.updateRunning.get() && ShadowToast.getTextOfLatestToast() != null }
            assertEquals("${stub.origin()}/app/raldarex-190.apk", Prefs.pendingUpdate(app))
            c.get().binding.buttonNineteenth.performClick()
            assertInstallStarted()
            assertEquals(40L shl 20, File(app.cacheDir, "updates/update.apk").length())
        }
    }

    @Test
    fun autoUpdateDownloadsByItself() {
        // Whole and matching, but under kind 4's 40 MiB floor.
        publish(200_000)
        Robolectric.buildActivity(MainActivity::class.java).setup().use {
            shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS) // MainActivity posts AutoUpdateRunnable at 5 s
            waitUntil("kind 4's verdict") { ShadowToast.showedToast("Файл обновления повреждён — скачайте с сайта по IP") }
            assertTrue(ShadowToast.showedToast("Скачиваю обновление 1.9.0…"))
            assertEquals("", Prefs.pendingUpdate(app))
            assertNull(shadowOf(app).nextStartedActivity)
            assertNull(ShadowDialog.getLatestDialog())
        }
    }
}
