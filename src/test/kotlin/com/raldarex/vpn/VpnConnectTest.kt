package com.raldarex.vpn

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.IPackageManager
import android.net.IVpnManager
import android.os.IInterface
import android.os.Looper
import android.os.ParcelFileDescriptor
import androidx.appcompat.app.AlertDialog
import app.core.XrayManager
import app.support.AppUtils
import com.android.internal.net.VpnConfig
import java.io.File
import java.lang.reflect.Proxy
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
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
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowServiceManager
import org.robolectric.shadows.ShadowVpnService
import org.robolectric.util.ReflectionHelpers

/** Connect, disconnect, a refused start, a recovery and an unwanted core death, from the power button through RaldarexVpnService. */
@RunWith(RobolectricTestRunner::class)
class VpnConnectTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    private val servers = List(2) { ServerSocket(0, 50, InetAddress.getByName("127.0.0.${it + 1}")) }
    private val nodes = servers.mapIndexed { i, s ->
        SubParser.parseVless("vless://11111111-2222-3333-4444-55555555555$i@127.0.0.${i + 1}:${s.localPort}?security=reality&pbk=PUBKEY&sni=n$i.test&type=tcp#node$i")
    }
    // The TUN configs the service handed to Android's VPN manager (registered below as a binder service).
    private val tunConfigs = mutableListOf<VpnConfig>()
    private lateinit var activity: ActivityController<MainActivity>
    private var service: ServiceController<RaldarexVpnService>? = null

    // Robolectric has no usable "vpn_management" (establish() gives null) nor "package" (addDisallowedApplication NPEs).
    private val binders = ReflectionHelpers.getStaticField<MutableMap<String, Any?>>(ShadowServiceManager::class.java, "binderServices")
    private val savedBinders = binders.filterKeys { it == "vpn_management" || it == "package" }

    private fun <T : IInterface> register(service: String, type: Class<T>, answer: (String, Array<Any?>) -> Any?) =
        ShadowServiceManager.addBinderService(service, type, type.cast(Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, m, args ->
            answer(m.name, args ?: emptyArray())
        }))

    @Before
    fun setUp() {
        ctx.getSharedPreferences("raldarex", Context.MODE_PRIVATE).edit()
            .putString("fixed_origin", "http://127.0.0.1:${servers[0].localPort}").commit()
        Prefs.saveAutoUpdate(ctx, false)
        Prefs.upsertAndActivate(ctx, "http://127.0.0.1:${servers[0].localPort}/sub/t", nodes, nodes[0])
        Prefs.saveBypassApps(ctx, setOf("org.example.browser"))
        val tunFile = File.createTempFile("tun", null).apply { deleteOnExit() }
        register("vpn_management", IVpnManager::class.java) { name, args ->
            if (name != "establishVpn") null
            else ParcelFileDescriptor.open(tunFile, ParcelFileDescriptor.MODE_READ_WRITE).also { tunConfigs += args[0] as VpnConfig }
        }
        register("package", IPackageManager::class.java) { _, _ -> null }
        activity = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    @After
    fun tearDown() {
        binders.remove("package")
        binders.putAll(savedBinders)
        service?.destroy()
        activity.destroy()
        XrayManager.stop()
        servers.forEach { it.close() }
    }

    private val a get() = activity.get()
    private fun status() = a.binding.textTenth.text.toString()
    private fun power() = a.binding.buttonEighth.text.toString()


    /** Power button -> consent -> the service started with "json" -> TUN, core, foreground, STATE on=true. */
    private fun connect(): RaldarexVpnService {
        val consent = Intent("android.net.vpn.PREPARE_TEST")
        ShadowVpnService.setPrepareResult(consent)
        a.binding.buttonEighth.performClick()
        val asked = shadowOf(a).nextStartedActivityForResult
        assertEquals(consent.action, asked.intent.action)
        ShadowVpnService.setPrepareResult(null) // the user said yes
        shadowOf(a).receiveResult(asked.intent, Activity.RESULT_OK, null)
        assertEquals("Подключаю…", status())
        val start = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
        assertEquals(RaldarexVpnService::class.java.name, start.component?.className)
        assertEquals(Prefs.liveJson(ctx), start.getStringExtra("json"))
        service = Robolectric.buildService(RaldarexVpnService::class.java, start).create().startCommand(0, 1)
        val s = service!!.get()
        assertNotNull(s.tun)
        assertTrue(XrayManager.isRunning())
        assertTrue(Prefs.wanted(ctx))
        assertNotNull(shadowOf(s).lastForegroundNotification)
        waitUntil("connected") { status() == "Подключено" }
        assertEquals("ВКЛ", power())
        return s
    }

    @Test
    fun connectsAndDisconnectsFromThePowerButton() {
        val s = connect()
        val tun = tunConfigs.single()
        assertEquals(1400, tun.mtu)
        assertEquals("10.10.0.1/32", tun.addresses.single().toString())
        assertEquals("0.0.0.0/0", tun.routes.single().destination.toString())
        assertTrue(tun.dnsServers.isNotEmpty())
        assertEquals(setOf(ctx.packageName, "org.example.browser"), tun.disallowedApplications.toSet())

        Prefs.saveConfirmDisconnect(ctx, true)
        a.binding.buttonEighth.performClick()
        val ask = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(XrayManager.isRunning()) // nothing stops before the answer
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val stop = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
        assertEquals(RaldarexVpnService.ACTION_STOP, stop.action)
        service!!.withIntent(stop).startCommand(0, 2)
        assertFalse(XrayManager.isRunning())
        assertNull(s.tun)
        assertFalse(Prefs.wanted(ctx))
        assertTrue(shadowOf(s).isStoppedBySelf)
        waitUntil("disconnected") { status() == "Отключено" }
        assertEquals("ВЫКЛ", power())
    }

    @Test
    fun expiredSubscriptionRefusesToStart() {
        Prefs.saveExpiry(ctx, System.currentTimeMillis() / 1000 - 60)
        val reason = AppUtils.accessBlockReason(ctx)
        assertNotNull(reason)
        ShadowVpnService.setPrepareResult(null)
        a.binding.buttonEighth.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(reason, status())
        assertEquals("ВЫКЛ", power())
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).nextStartedService)
        assertNull(shadowOf(a).nextStartedActivityForResult)
        assertFalse(XrayManager.isRunning())
        assertFalse(Prefs.wanted(ctx))
    }

    @Test
    fun watchdogMovesToTheNextServerWhenTheCoreDies() {
        val s = connect()
        assertEquals(nodes[0].raw, Prefs.raw(ctx))
        XrayManager.stop()
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS)
        assertEquals(nodes[1].raw, Prefs.raw(ctx))
        val sent = shadowOf(RuntimeEnvironment.getApplication()).broadcastIntents.filter { it.action == "com.raldarex.vpn.STATE" }
        println("STATE broadcasts: " + sent.map { i -> i.extras!!.keySet().associateWith { i.extras!!.get(it) } })
        val moved = sent.indexOfFirst { it.getBooleanExtra("recovering", false) && it.getStringExtra("detail") == "Переподключение · ${nodes[1].name}" }
        assertTrue(moved >= 0 && sent.drop(moved).any { it.getBooleanExtra("on", false) })
        assertTrue(XrayManager.isRunning())
        assertFalse(s.recovering)
        assertNotNull(s.tun)
        waitUntil("reconnected") { status() == "Подключено" }
    }

    @Test
    fun unwantedCoreDeathEndsOnTheError() {
        val s = connect()
        Prefs.saveWanted(ctx, false)
        XrayManager.stop()
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS)
        assertEquals("Ошибка: Соединение оборвалось", status())
        assertEquals("ВЫКЛ", power())
        assertFalse(XrayManager.isRunning())
        assertNull(s.tun)
    }
}
