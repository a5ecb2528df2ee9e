package app.core

import android.content.Context
import core.Core

/**
 * Wraps the proxy core: one controller for the tunnel, and delay probes that need no tunnel.
 */
object XrayManager {
    private val controller = Core.newCoreController()

    @JvmStatic
    fun isRunning(): Boolean = controller.isRunning

    @Synchronized
    fun initIfNeeded(ctx: Context) {
        if (Core.assetDir != null) return
        Core.initCoreEnv(ctx.filesDir.absolutePath)
    }

    /** Delay in ms to the config's outbound server; <0 when it does not answer. */
    fun measureDelay(configJson: String): Long = Core.measureOutboundDelay(configJson, 2000)

    @Synchronized
    fun start(configJson: String, tunFd: Int) {
        if (controller.isRunning) controller.stopLoop()
        controller.startLoop(configJson, tunFd)
    }

    @Synchronized
    fun stop() {
        if (controller.isRunning) controller.stopLoop()
    }

    fun uplink(): Long = controller.queryStats("proxy", "uplink")

    fun downlink(): Long = controller.queryStats("proxy", "downlink")
}
