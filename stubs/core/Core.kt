// Stand-in for the proxy core engine (Xray) that app.core.XrayManager wraps; the real engine is not
// served by any registry. It reads the config and keeps it running without moving packets, and measures
// delay as the time to open a TCP connection to the config's first outbound server.
package core

import org.json.JSONObject
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket

object Core {
    @Volatile
    var assetDir: String? = null
        private set

    fun initCoreEnv(dir: String) {
        assetDir = dir
    }

    fun newCoreController(): CoreController = CoreController()

    /** Connect time in ms to outbounds[].settings.vnext[0]; -1 when it does not answer within [timeoutMs]. */
    fun measureOutboundDelay(config: String, timeoutMs: Int): Long {
        val (host, port) = firstServer(JSONObject(config))
        val t0 = System.nanoTime()
        return try {
            Socket().use { it.connect(InetSocketAddress(host, port), timeoutMs) }
            (System.nanoTime() - t0) / 1_000_000
        } catch (e: IOException) {
            -1L
        }
    }

    internal fun firstServer(root: JSONObject): Pair<String, Int> {
        val outbounds = root.optJSONArray("outbounds")
        for (i in 0 until (outbounds?.length() ?: 0)) {
            val server = outbounds!!.optJSONObject(i)?.optJSONObject("settings")
                ?.optJSONArray("vnext")?.optJSONObject(0) ?: continue
            val host = server.optString("address")
            val port = server.optInt("port", -1)
            if (host.isNotBlank() && port in 1..65535) return host to port
        }
        throw IllegalArgumentException("config has no outbound server")
    }
}

class CoreController internal constructor() {
    @Volatile
    var isRunning = false
        private set
    private var uplink = 0L
    private var downlink = 0L

    @Synchronized
    fun startLoop(config: String, fd: Int) {
        check(!isRunning) { "core is already running" }
        require(fd >= 0) { "no TUN descriptor" }
        Core.firstServer(JSONObject(config))
        uplink = 0
        downlink = 0
        isRunning = true
    }

    @Synchronized
    fun stopLoop() {
        isRunning = false
    }

    /** Bytes counted for the outbound [tag] in direction "uplink" or "downlink" since start. */
    @Synchronized
    fun queryStats(tag: String, direction: String): Long =
        if (tag != "proxy") 0L else if (direction == "uplink") uplink else downlink
}
