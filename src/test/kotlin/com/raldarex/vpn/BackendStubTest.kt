/*
 * Calls the app's network code against a BackendStub on a temporary directory, without the UI.
 * Each test lays out account, subscription or update files under that directory. It then checks
 * what SubParser.load, AppUtils account and device calls, and UpdateManager return from the served
 * files. setUp points fixed_origin at the stub and sets a device id before any call, since the
 * device calls send that id. A test can switch the id to act as another device.
 */
package com.raldarex.vpn

import android.content.Context
import app.core.UpdateManager
import app.core.VpnApiException
import app.support.AppUtils
import backend.BackendStub
import java.io.File
import java.net.URL
import java.nio.file.Files
import java.security.MessageDigest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The app's own network code gets its answers from the backend stand-in (stubs/backend) on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
class BackendStubTest {
    private val uuid = "11111111-2222-3333-4444-555555555555"
    private lateinit var dir: File
    private lateinit var stub: BackendStub
    private lateinit var ctx: Context

    @Before
    fun setUp() {
        dir = Files.createTempDirectory("backend").toFile()
        stub = BackendStub(dir.toPath(), 0).apply { start() }
        ctx = RuntimeEnvironment.getApplication()
        // The fixed address now names the stand-in, so nothing goes to 203.0.113.10.
        ctx.getSharedPreferences("raldarex", Context.MODE_PRIVATE).edit().putString("fixed_origin", stub.origin()).commit()
        useDevice("and-test-phone")
    }

    @After
    fun tearDown() {
        stub.stop()
        dir.deleteRecursively()
    }

    private fun useDevice(id: String) =
        ctx.getSharedPreferences("raldarex_device", Context.MODE_PRIVATE).edit().putString("device_id", id).commit()

    private fun write(path: String, text: String) = File(dir, path).apply { parentFile!!.mkdirs(); writeText(text) }

    /**
     * A Reality vless link whose host also serves as sni and fragment name, so parsed nodes can be
     * told apart by host.
     */
    private fun vless(id: String, host: String) = "vless://$id@$host:443?security=reality&pbk=PUBKEY&sni=$host&type=tcp#$host"

    @Test
    fun subscriptionAccountAndDevices() {
        // Ten days and twelve hours ahead in epoch seconds, so daysLeft rounds down to 10.
        val expires = System.currentTimeMillis() / 1000 + 10 * 86400 + 43200
        // Upload 1 GiB plus download 0.5 GiB gives 1.5 GiB used of 10 GiB; ip_limit=2 with one
        // other device already listed leaves room for one more.
        write(
            "accounts/$uuid.properties",
            "name=Test user\nexpires=$expires\nupload=${1L shl 30}\ndownload=${1L shl 29}\ntotal=${10L shl 30}\n" +
                "ip_limit=2\ndevices=and-other-phone\ncabinet_url=http://198.51.100.7:8088/cabinet\n"
        )
        val mirror = "${stub.origin()}/sub/tok1-mirror"
        // The lines starting with # carry the mirror, support and cabinet URLs, and the parser
        // must not count them as nodes, so only two hosts come back.
        write(
            "sub/tok1.b64",
            listOf(
                vless(uuid, "a.test"), vless(uuid, "b.test"), "#raldarex-sub-mirror: $mirror",
                "#support-url: https://t.me/help_bot", "#raldarex-cabinet: ${stub.origin()}/app/cabinet"
            ).joinToString("\n")
        )

        val bundle = SubParser.load("${stub.origin()}/sub/tok1", ctx)
        assertEquals(listOf("a.test", "b.test"), bundle.nodes.map { it.host })
        assertEquals(uuid, bundle.nodes[0].uuid)
        assertEquals(listOf(mirror), bundle.mirrors)
        assertEquals("https://t.me/help_bot", bundle.supportUrl)
        assertEquals("${stub.origin()}/app/cabinet", bundle.cabinetUrl)
        assertEquals(expires, bundle.expireAt)
        // 1 shl 30 plus 1 shl 29 equals 3 shl 29, the 1.5 GiB of upload plus download.
        assertEquals(3L shl 29, bundle.usedBytes)
        assertEquals(10L shl 30, bundle.totalBytes)

        val status = AppUtils.fetchAccountStatus(ctx, stub.origin(), uuid)
        assertTrue(status.ok && status.enabled && status.live && status.hwidEnforce)
        assertEquals("Test user", status.name)
        assertEquals(expires, status.expires)
        assertEquals(10, status.daysLeft)
        assertEquals(1.5, status.usedGb, 1e-9)
        assertEquals(10.0, status.trafficGb, 1e-9)
        assertEquals(2, status.ipLimit)
        // The count is already 2 here, the listed phone plus this one, before registerDevice is
        // called below.
        assertEquals(2, status.devicesUsed)
        // An IP:8088 cabinet is rewritten to the fixed address, which the setting points here.
        Prefs.saveCabinetUrl(ctx, status.cabinetUrl)
        assertEquals("${stub.origin()}/app/cabinet", Prefs.cabinetUrl(ctx))

        // Registering the same id again must not raise the count.
        val again = AppUtils.registerDevice(ctx, stub.origin(), uuid)
        assertTrue(again.ok)
        assertEquals(2, again.devicesUsed)
        useDevice("and-third-phone")
        // A third id on a 2-of-2 account is refused with code device_limit, and the result still
        // reports cap and count.
        val refused = AppUtils.registerDevice(ctx, stub.origin(), uuid)
        assertFalse(refused.ok)
        assertEquals("device_limit", refused.code)
        assertEquals(2, refused.ipLimit)
        assertEquals(2, refused.devicesUsed)
    }

    @Test
    fun fullDeviceLimitAndUnknownToken() {
        val full = "99999999-8888-7777-6666-555555555555"
        // Limit 1 is already used by another phone, so loading the subscription from this device
        // must fail.
        write("accounts/$full.properties", "name=Full\nip_limit=1\ndevices=and-other-phone\n")
        write("sub/tok2.txt", vless(full, "c.test") + "\n")

        // The failure is a VpnApiException carrying the cap and count, 1 and 1.
        val e = assertThrows(VpnApiException::class.java) { SubParser.load("${stub.origin()}/sub/tok2", ctx) }
        assertEquals(1, e.deviceCap)
        assertEquals(1, e.devicesUsed)
        assertTrue(e.message.orEmpty().contains("Device limit"))

        // An unknown token becomes an IllegalArgumentException whose message includes the HTTP
        // status.
        val missing = assertThrows(IllegalArgumentException::class.java) { SubParser.load("${stub.origin()}/sub/nope", ctx) }
        assertTrue(missing.message.orEmpty().contains("404"))
    }

    @Test
    fun updateInfoAndApk() {
        // A 150,000-byte repeating pattern, large enough that the hash covers more than one
        // buffer-sized read.
        val apk = ByteArray(150_000) { (it % 251).toByte() }
        File(dir, "app").mkdirs()
        File(dir, "app/raldarex-190.apk").writeBytes(apk)
        write("app/version.properties", "versionCode=190\nversionName=1.9.0\napk=raldarex-190.apk\nota_rollout_pct=50\n")

        // The update origin follows fixed_origin, so the update request goes to the stub.
        assertEquals(stub.origin(), Prefs.updateOrigin(ctx))
        val info = UpdateManager.fetchUpdateInfo(ctx)!!
        assertEquals(190, info.versionCode)
        assertEquals("1.9.0", info.versionName)
        assertEquals(50, info.otaRolloutPct)
        assertEquals("${stub.origin()}/app/raldarex-190.apk", info.url)
        // The SHA-256 is turned into lowercase hex, two digits per byte, to match the form
        // info.sha256 is compared in.
        val sha = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
        assertEquals(sha, info.sha256)
        // Downloads the APK at the announced URL and checks that UpdateManager's file hash matches
        // the local one.
        val got = File(dir, "got.apk").apply { writeBytes(URL(info.url).readBytes()) }
        assertEquals(sha, UpdateManager.sha256(got))
    }
}
