/*
 * At process start, begins the proxy core's environment setup on a background thread named
 * xray-init, keeping that work off the main thread.
 */
package com.raldarex.vpn

import android.app.Application
import app.core.SwitchSupplier
import app.core.XrayManager

class RaldarexApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // Kind 2 prepares the core off the main thread.
        Thread({ SwitchSupplier(this, 2).invoke() }, "xray-init").start()
    }

    companion object {
        @JvmStatic
        fun initXray(app: RaldarexApp): Any {
            XrayManager.initIfNeeded(app)
            return Unit
        }
    }
}
