/*
 * Runs subscription import and refresh through MainActivity, with the typed field, the QR screen
 * and the file picker as sources. A BackendStub serves subscription and account files, and a plain
 * ServerSocket gives links a port that accepts connections, while port 1 stands for a dead server.
 * Each test waits on busy or prepareInFlight, because import and prepare finish off the main
 * thread. Results are read from toasts, the status text, the server list and Prefs. tearDown also
 * stops XrayManager, which one test starts.
 */
package com.raldarex.vpn

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.util.Base64
import app.core.AutoRefreshTask
import app.core.QrScanCallback
import app.core.XrayManager
import backend.BackendStub
import com.google.zxing.BarcodeFormat
import com.journeyapps.barcodescanner.BarcodeResult
import java.io.File
import java.net.ServerSocket
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertEquals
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

/** Import a subscription (field, QR, file) and refresh it, from the main screen. */
@RunWith(RobolectricTestRunner::class)
class ImportTest {
    private val uuid = "11111111-2222-3333-4444-555555555555"
    private lateinit var dir: File
    private lateinit var stub: BackendStub
    private lateinit var server: ServerSocket
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var a: MainActivity

    @Before
    fun setUp() {
        dir = Files.createTempDirectory("backend").toFile()
        stub = BackendStub(dir.toPath(), 0).apply { start() }
        // Port 0 picks a free port; vless() uses it by default so those nodes answer, unlike nodes
        // on port 1.
        server = ServerSocket(0)
        val ctx: Context = RuntimeEnvironment.getApplication()
        ctx.getSharedPreferences("raldarex", Context.MODE_PRIVATE).edit()
            .putString("fixed_origin", stub.origin()).putBoolean("auto_update", false).commit()
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        a = controller.get()
    }

    @After
    fun tearDown() {
        controller.pause().stop().destroy()
        XrayManager.stop()
        server.close()
        stub.stop()
        dir.deleteRecursively()
    }

    private fun vless(name: String, port: Int = server.localPort) =
        "vless://$uuid@127.0.0.1:$port?security=reality&pbk=PUBKEY&type=tcp#$name"

    private fun write(path: String, text: String) = File(dir, path).apply { parentFile!!.mkdirs(); writeText(text) }


    /**
     * The import click returns at once, so the helper waits until busy clears before the caller
     * asserts.
     */
    private fun importTyped(text: String) {
        a.binding.editText.setText(text)
        a.binding.buttonFirst.performClick()
        waitUntil("import") { !a.busy }
    }

    /**
     * One child per server row in the main list.
     */
    private fun rows() = a.binding.linearFirst.childCount

    @Test
    fun importsUrlWithMirrorsSupportAndCabinet() {
        // Alpha points at the open listener and Beta at port 1; the three # lines set the mirror,
        // support and cabinet.
        write("sub/tok.txt", listOf(vless("Alpha"), vless("Beta", 1), "#raldarex-sub-mirror: ${stub.origin()}/sub/mirror",
            "#support-url: https://t.me/help_bot", "#raldarex-cabinet: ${stub.origin()}/app/cabinet").joinToString("\n"))
        importTyped("${stub.origin()}/sub/tok")
        // The toast names the first node and the node count, with the plural form for 2.
        assertEquals("Сохранено: Alpha · 2 сервера", ShadowToast.getTextOfLatestToast())
        assertEquals(2, rows())
        assertEquals("${stub.origin()}/sub/tok", Prefs.activeSubscription(a)!!.url)
        assertEquals(listOf("${stub.origin()}/sub/mirror"), Prefs.subMirrors(a))
        assertEquals("https://t.me/help_bot", Prefs.supportUrl(a))
        assertEquals("${stub.origin()}/app/cabinet", Prefs.cabinetUrl(a))
    }

    @Test
    fun importsLinkAndBase64Blob() {
        importTyped(vless("Solo"))
        // A single link gives the singular "сервер" form.
        assertEquals("Сохранено: Solo · 1 сервер", ShadowToast.getTextOfLatestToast())
        // Three links joined by newlines and encoded without line breaks; the import adds a second
        // subscription and shows its three rows.
        val blob = Base64.encodeToString((vless("One") + "\n" + vless("Two", 1) + "\n" + vless("Three", 2)).toByteArray(), Base64.NO_WRAP)
        importTyped(blob)
        assertEquals(3, rows())
        assertEquals(2, Prefs.subscriptions(a).size)
    }

    @Test
    fun errorsReachTheUser() {
        // With an empty field the click only shows a toast, so no waiting is needed.
        a.binding.buttonFirst.performClick()
        assertEquals("Вставьте ссылку подписки", ShadowToast.getTextOfLatestToast())
        importTyped("just some text")
        assertEquals("В подписке нет серверов", ShadowToast.getTextOfLatestToast())
        // A 404 shows a status text and stores no subscription.
        importTyped("${stub.origin()}/sub/missing")
        assertEquals("Не удалось загрузить", a.binding.textTenth.text.toString())
        assertTrue(Prefs.subscriptions(a).isEmpty())
    }

    @Test
    fun deviceLimitOffersTheLimitDialog() {
        // Limit 1 is taken by another phone, so this import must end in the device-limit path.
        write("accounts/$uuid.properties", "ip_limit=1\ndevices=and-other-phone\n")
        write("sub/full.txt", vless("Alpha"))
        Prefs.saveSubMirrors(a, listOf("${stub.origin()}/sub/gone")) // its 404 comes after the limit and must not hide it
        importTyped("${stub.origin()}/sub/full")
        assertEquals("Лимит устройств", a.binding.textTenth.text.toString())
        assertTrue(Prefs.deviceLimitBlocked(a))
        assertEquals(1, Prefs.deviceLimitCap(a))
        assertEquals(1, Prefs.deviceLimitUsed(a))
        // The device-limit dialog must be on screen after the import.
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun importsFromQrCode() {
        a.binding.buttonSecond.performClick()
        // The QR button starts QrImportActivity for a result, which the test then builds and runs
        // by hand.
        val request = shadowOf(a).nextStartedActivityForResult
        assertEquals(QrImportActivity::class.java.name, request.intent.component!!.className)
        val qr = Robolectric.buildActivity(QrImportActivity::class.java, request.intent).get()
        // The callback below needs a barcode view, so one is built for the activity before it is
        // called.
        qr.barcodeView = com.journeyapps.barcodescanner.DecoratedBarcodeView(qr)
        // The scanned text has spaces around the link; the wait below expects Prefs.raw to hold
        // the link without them.
        QrScanCallback(qr).barcodeResult(BarcodeResult(com.google.zxing.Result(" ${vless("Qr")} ", null, null, BarcodeFormat.QR_CODE), null))
        assertTrue(qr.isFinishing)
        val result = shadowOf(qr)
        // Hands the QR screen's result back to the main activity as if the QR screen had returned
        // it.
        shadowOf(a).receiveResult(request.intent, result.resultCode, result.resultIntent)
        waitUntil("qr import") { Prefs.raw(a) == vless("Qr") && !a.busy }
        assertEquals(Activity.RESULT_OK, result.resultCode)
    }

    @Test
    fun importsFromPickedFile() {
        a.binding.buttonThird.performClick()
        val request = shadowOf(a).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
        val file = write("picked.txt", vless("FromFile"))
        shadowOf(a).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        waitUntil("file import") { Prefs.raw(a) == vless("FromFile") && !a.busy }
    }

    @Test
    fun refreshPreparesAndKeepsCacheOnFailure() {
        // One node answers on the listener and one on port 1, so preparing has a working server to
        // report.
        write("sub/tok.txt", vless("Alpha") + "\n" + vless("Dead", 1))
        importTyped("${stub.origin()}/sub/tok")
        a.binding.buttonFifth.performClick()
        waitUntil("prepare") { !a.prepareInFlight }
        assertTrue(a.binding.textTenth.text.toString(), a.binding.textTenth.text.startsWith("Готово · Alpha · "))
        assertTrue(a.binding.textTenth.text.endsWith("— нажмите Вкл"))
        // With the stub stopped, the second prepare fails and the status must say the cached nodes
        // are used.
        stub.stop()
        a.binding.buttonFifth.performClick()
        waitUntil("failed prepare") { !a.prepareInFlight }
        assertEquals("Кэш · нажмите Вкл", a.binding.textTenth.text.toString())
    }

    @Test
    fun autoRefreshReimportsWhileConnected() {
        write("sub/tok.txt", vless("Alpha"))
        importTyped("${stub.origin()}/sub/tok")
        // The served file gains a second node after import, so only a re-import can give two
        // nodes.
        write("sub/tok.txt", vless("Alpha") + "\n" + vless("Gamma", 1))
        // The core is started so the refresh task runs in the connected state.
        XrayManager.start(Prefs.json(a), 0)
        AutoRefreshTask(a).run()
        waitUntil("auto refresh") { Prefs.nodes(a).size == 2 }
        // After the run a task is still queued on the main looper.
        assertTrue(shadowOf(Looper.getMainLooper()).nextScheduledTaskTime.toMillis() > 0)
    }
}
