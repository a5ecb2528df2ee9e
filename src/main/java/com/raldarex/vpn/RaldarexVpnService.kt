/*
 * Runs the VPN session. onStartCommand builds a TUN from the config's tun inbound, swaps it in and
 * starts the core on its descriptor. connected() then refreshes the foreground notice, broadcasts
 * on=true and schedules the watchdog on clock. Recovery queues work on clock that restarts the
 * core on the same TUN, on the next failover node when there is one. stopVpn cancels everything
 * queued on clock, stops the core, closes the TUN and leaves the foreground. The flags starting,
 * recovering, stopping and failed are shared between these paths and decide what the notice and
 * broadcasts say.
 */
package com.raldarex.vpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.net.VpnService
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.text.format.Formatter
import androidx.core.app.NotificationCompat
import app.core.PeriodicUpdateCheck
import app.core.ServiceCallback
import app.core.VpnWatchdog
import app.core.XrayManager
import app.tasks.MultiTaskRunnable
import org.json.JSONObject
import java.net.InetAddress

/**
 * Holds the TUN and the core. State goes out as "com.raldarex.vpn.STATE" broadcasts with
 * on, detail, error and recovering.
 */
class RaldarexVpnService : VpnService() {
    /**
     * Set by stopVpn and cleared by each start; runRecover and onDestroy check it, so a session
     * already torn down is neither restarted nor torn down again.
     */
    @JvmField var stopping = false
    @JvmField var recovering = false
    /**
     * True while onStartCommand brings the tunnel up; statusTitle reads it to show "Подключение"
     * instead of "Подключено".
     */
    @JvmField var starting = false
    /**
     * The live TUN descriptor; runRecover restarts the core on it, and stopVpn closes and clears
     * it.
     */
    @JvmField var tun: ParcelFileDescriptor? = null
    /**
     * Main-looper handler for every delayed task of the session (watchdog, periodic check,
     * recovery), so one removeCallbacksAndMessages(null) drops them all.
     */
    @JvmField val clock = Handler(Looper.getMainLooper())

    private val watchdog = VpnWatchdog(this)
    private val periodic = PeriodicUpdateCheck(this)
    // The core's status line, sent as "detail".
    private val onStatus = ServiceCallback(this, 0)
    // Set by broadcastError: the stop that follows sends no on=false, so the error stays on the screen.
    private var failed = false

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_STOP) {
            Prefs.saveWanted(this, false)
            stopVpn()
            return START_NOT_STICKY
        }
        // An absent or blank json extra falls back to the saved live config.
        val json = intent?.getStringExtra("json")?.takeIf { it.isNotBlank() } ?: Prefs.liveJson(this)
        stopping = false
        recovering = false
        starting = true
        // Drops tasks left from an earlier session before this one schedules its own.
        clock.removeCallbacksAndMessages(null)
        // A start through startForegroundService must reach startForeground even when it fails.
        startForeground(1, notice(statusTitle(), statusTraffic()))
        try {
            // The new TUN is set up first, and only then are the core stopped and the old
            // descriptor closed. A failed establish therefore leaves the old pair for stopVpn to
            // end.
            val old = tun
            // Builder.establish returns null when the app has not been prepared for VPN, which is
            // reported as a missing permission.
            val fd = establish(json) ?: throw IllegalStateException("Нет разрешения на VPN")
            tun = fd
            XrayManager.stop()
            runCatching { old?.close() }
            XrayManager.initIfNeeded(this)
            XrayManager.start(json, fd.fd)
        } catch (e: Exception) {
            starting = false
            // An exception without a message gets a fixed text.
            broadcastError(e.message ?: "Не удалось запустить VPN")
            stopVpn()
            return START_NOT_STICKY
        }
        starting = false
        // The wish to stay connected is saved only after the core has started.
        Prefs.saveWanted(this, true)
        connected()
        // The first periodic update check runs 15 minutes (900 000 ms) after connecting.
        clock.postDelayed(periodic, 900_000L)
        // START_NOT_STICKY: the system does not recreate the service with a null intent after
        // killing it.
        return START_NOT_STICKY
    }

    override fun onRevoke() {
        // The system took the tunnel away, so wanted is saved as false before teardown.
        Prefs.saveWanted(this, false)
        stopVpn()
    }

    override fun onDestroy() {
        // stopVpn calls stopSelf, which leads here; the flag keeps teardown from running twice.
        if (!stopping) stopVpn()
        super.onDestroy()
    }

    /** TUN from the config's tun inbound: address, MTU and DNS; all IPv4 traffic routed in. */
    private fun establish(json: String): ParcelFileDescriptor? {
        // Only the first inbound whose protocol is "tun" counts. Without one, or when it has no
        // settings object, every value below takes its default.
        val inbounds = JSONObject(json).optJSONArray("inbounds")
        var tunSettings = JSONObject()
        for (i in 0 until (inbounds?.length() ?: 0)) {
            val inbound = inbounds!!.optJSONObject(i) ?: continue
            if (inbound.optString("protocol") == "tun") {
                tunSettings = inbound.optJSONObject("settings") ?: tunSettings
                break
            }
        }
        val gateway = tunSettings.optJSONArray("gateway")?.optString(0).orEmpty().ifBlank { "10.10.0.1/32" }
        // The MTU defaults to 1400 when settings has no mtu.
        val builder = Builder()
            .setSession("RALDAREX VPN")
            .setMtu(tunSettings.optInt("mtu", 1400))
            .addAddress(InetAddress.getByName(gateway.substringBefore('/')), gateway.substringAfter('/', "32").toIntOrNull() ?: 32)
            .addRoute(InetAddress.getByName("0.0.0.0"), 0)
        val dns = tunSettings.optJSONArray("dns")
        val servers = List(dns?.length() ?: 0) { dns!!.optString(it).trim() }.filter { it.matches(IPV4) }
        servers.ifEmpty { listOf("1.1.1.1") }.forEach { builder.addDnsServer(InetAddress.getByName(it)) }
        // The app itself stays outside, so the core's own connections do not loop back in.
        for (pkg in Prefs.bypassApps(this) + packageName) {
            try {
                builder.addDisallowedApplication(pkg)
            } catch (e: PackageManager.NameNotFoundException) {
                // Not installed: nothing to leave out.
            }
        }
        return builder.establish()
    }

    /**
     * Called after a start or a recovery. starting is already false on both paths, so the notice
     * reads "Подключено". The watchdog is removed before it is posted, so only one copy waits, 2 s
     * out.
     */
    private fun connected() {
        startForeground(1, notice(statusTitle(), statusTraffic()))
        sendBroadcast(Intent(STATE).setPackage(packageName).putExtra("on", true))
        onStatus.invoke(statusTitle())
        clock.removeCallbacks(watchdog)
        clock.postDelayed(watchdog, 2000L)
    }

    /**
     * Marks recovery, tells the screen, and queues MultiTaskRunnable kind 3 with the reason on
     * clock. A stopVpn that runs first removes it before it runs.
     */
    fun beginRecover(reason: String) {
        recovering = true
        broadcastDetail(this, "Переподключение…")
        clock.post(MultiTaskRunnable(this, 3, reason))
    }

    fun broadcastError(msg: String) {
        failed = true
        sendBroadcast(Intent(STATE).setPackage(packageName).putExtra("error", msg))
    }

    /**
     * Queued tasks are dropped first, so no watchdog or recovery runs against a closing tunnel;
     * the core is then stopped before its TUN descriptor is closed.
     */
    fun stopVpn() {
        stopping = true
        recovering = false
        starting = false
        clock.removeCallbacksAndMessages(null)
        XrayManager.stop()
        runCatching { tun?.close() }
        tun = null
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
        // Consumes the failed flag: after an error no on=false goes out, so the error stays shown.
        // The flag is reset so the next plain stop reports normally.
        if (failed) failed = false else sendBroadcast(Intent(STATE).setPackage(packageName).putExtra("on", false))
    }

    fun notice(title: String, text: String): Notification {
        val nm = getSystemService(NotificationManager::class.java)
        // The low-importance channel is created on API 26+ the first time a notice is built.
        if (Build.VERSION.SDK_INT >= 26 && nm != null && nm.getNotificationChannel(CHANNEL) == null) {
            nm.createNotificationChannel(NotificationChannel(CHANNEL, "VPN", NotificationManager.IMPORTANCE_LOW))
        }
        // Tapping the notice opens MainActivity; FLAG_IMMUTABLE is required for PendingIntents
        // from API 31.
        val open = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // Ongoing and alert-once, so the repeated startForeground calls with a fresh notice do not
        // sound again.
        return NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_notify)
            .setContentTitle(title)
            .setContentText(text)
            .setContentIntent(open)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .build()
    }

    /**
     * For example, label "NL" gives "Подключено · NL", and a blank label gives the state alone.
     */
    fun statusTitle(): String {
        val state = if (starting) "Подключение" else "Подключено"
        val label = Prefs.label(this)
        return if (label.isBlank()) state else "$state · $label"
    }

    /**
     * Byte totals from the core's "proxy" stats, sized by Formatter for the locale, e.g. "↑ 1.2 MB
     * · ↓ 30 MB".
     */
    fun statusTraffic(): String =
        "↑ ${Formatter.formatShortFileSize(this, XrayManager.uplink())} · ↓ ${Formatter.formatShortFileSize(this, XrayManager.downlink())}"

    companion object {
        const val ACTION_STOP = "com.raldarex.vpn.STOP"
        private const val STATE = "com.raldarex.vpn.STATE"
        private const val CHANNEL = "raldarex_vpn"
        /**
         * Four dot-separated groups of one to three digits; it is used with matches, so the whole
         * string must fit.
         */
        private val IPV4 = Regex("\\d{1,3}(?:\\.\\d{1,3}){3}")

        /**
         * Restarts the core on the same TUN: on the next failover node when auto failover is on,
         * else on the same config once. A failed start ends the tunnel with [reason].
         */
        @JvmStatic
        fun runRecover(s: RaldarexVpnService, reason: String) {
            // A recovery queued before a stop does nothing once stopVpn has run.
            if (s.stopping) return
            // Without auto failover, or when the next node is the one already active, the same
            // live config is restarted.
            val next = if (Prefs.autoFailover(s)) Prefs.nextFailoverNode(s) else null
            if (next != null && next.raw != Prefs.raw(s)) {
                // Makes the next node active with its core JSON rebuilt from the current bypassRu
                // and tlsFragment settings, before liveJson is read below.
                Prefs.saveProfiles(
                    s, next.raw, SubParser.xrayJson(next, Prefs.bypassRu(s), Prefs.tlsFragment(s)),
                    "${next.host}:${next.port}", next.name
                )
                broadcastDetail(s, "Переподключение · ${next.name}")
            }
            val fd = s.tun
            // Counts as recovered only when a TUN is still held, neither stop nor start throws,
            // and the core then reports running.
            val ok = fd != null && runCatching {
                XrayManager.stop()
                XrayManager.start(Prefs.liveJson(s), fd.fd)
                XrayManager.isRunning()
            }.getOrDefault(false)
            if (!ok) {
                s.broadcastError(reason)
                s.stopVpn()
                return
            }
            // Cleared before connected(), so later detail broadcasts carry recovering=false.
            s.recovering = false
            s.connected()
        }

        @JvmStatic
        fun broadcastDetail(s: RaldarexVpnService, detail: String): Any {
            s.sendBroadcast(
                Intent(STATE).setPackage(s.packageName)
                    .putExtra("detail", detail)
                    .putExtra("recovering", s.recovering)
            )
            return Unit
        }
    }
}
