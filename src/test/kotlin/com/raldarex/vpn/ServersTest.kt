/*
 * Tests MainActivity's server list, ping-all and fastest-server actions with nodes on 127.0.0.1.
 * Two listening sockets make nodes that answer, and port 1 gives one that does not. setUp stores
 * all three in one subscription, with the dead node active, before the activity is built. Tests
 * either set pingMs by hand and render the list, or click and wait for busy to clear. tearDown
 * closes both sockets and stops XrayManager, which the fastest pick may start.
 */
package com.raldarex.vpn

import android.content.Context
import android.widget.TextView
import app.core.XrayManager
import java.net.ServerSocket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

/** The server list, ping all and the fastest pick, against listeners on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
class ServersTest {
    /**
     * Opened when each test instance is built, before setUp runs; closing one in a test makes its
     * node stop answering.
     */
    private val open = List(2) { ServerSocket(0) }
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var a: MainActivity

    /**
     * Nodes differ only by name and port, so raw links and hosts are easy to predict.
     */
    private fun node(name: String, port: Int) =
        SubParser.parseVless("vless://11111111-2222-3333-4444-555555555555@127.0.0.1:$port?pbk=K#$name")

    private val alive = node("Alive", open[0].localPort)
    private val other = node("Other", open[1].localPort)
    private val dead = node("Dead", 1)

    @Before
    fun setUp() {
        val ctx: Context = RuntimeEnvironment.getApplication()
        ctx.getSharedPreferences("raldarex", Context.MODE_PRIVATE).edit().putBoolean("auto_update", false).commit()
        // The dead node is active at start, so a switch is visible as Prefs.raw changing.
        Prefs.upsertAndActivate(ctx, "https://sub.test/s", listOf(dead, other, alive), dead)
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        a = controller.get()
    }

    @After
    fun tearDown() {
        controller.pause().stop().destroy()
        XrayManager.stop()
        open.forEach { it.close() }
    }


    private fun rowNames() = (0 until a.binding.linearFirst.childCount).map {
        a.binding.linearFirst.getChildAt(it).findViewById<TextView>(R.id.itemTextFirst)!!.text.toString()
    }

    @Test
    fun listOrdersCurrentThenMeasuredUnmeasuredFailed() {
        val spare = node("Spare", 2)
        // Spare becomes current without any ping result.
        Prefs.upsertAndActivate(a, "https://sub.test/s", listOf(dead, other, alive, spare), spare)
        // -1 marks a failed probe; set values are latencies in milliseconds.
        a.pingMs[dead.raw] = -1L
        a.pingMs[other.raw] = 40L
        a.pingMs[alive.raw] = 7L
        a.renderServerList()
        // Current Spare first, then Alive at 7 ms before Other at 40 ms, with the failed Dead
        // last.
        assertEquals(listOf("Spare", "Alive", "Other", "Dead"), rowNames())
    }

    @Test
    fun rowTapSwitchesServerAndMeasuresIt() {
        a.binding.linearFirst.getChildAt(rowNames().indexOf("Alive")).performClick()
        assertEquals(alive.raw, Prefs.raw(a))
        // domain holds the node's host and port.
        assertEquals("127.0.0.1:${alive.port}", Prefs.domain(a))
        assertEquals("Сервер: Alive", ShadowToast.getTextOfLatestToast())
        // The latency probe runs after the tap, so the line is polled until it names Alive.
        waitUntil("latency probe") { a.binding.textSeventh.text.startsWith("Alive: ") }
        assertTrue(a.binding.textSeventh.text.endsWith(" мс"))
        // The newly chosen server moves to the top of the list.
        assertEquals("Alive", rowNames().first())
    }

    @Test
    fun pingAllReportsAnsweringServers() {
        a.binding.buttonNinth.performClick()
        waitUntil("ping") { !a.busy }
        assertEquals(-1L, a.pingMs[dead.raw])
        assertTrue(a.pingMs[alive.raw]!! >= 0 && a.pingMs[other.raw]!! >= 0)
        // Two of the three nodes answer, so the toast counts 2/3.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Пинг 2/3 · лучший: "))
        assertTrue(a.binding.textTenth.text.startsWith("Лучший · "))
    }

    @Test
    fun fastestPickSwitchesToTheAnsweringServer() {
        // With Other's socket closed, Alive is the only node that answers.
        open[1].close()
        a.binding.buttonTenth.performClick()
        waitUntil("fastest") { !a.busy && Prefs.raw(a) != dead.raw }
        assertEquals(alive.raw, Prefs.raw(a))
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Подключаю Alive · "))
        // Now no node answers, so the pick must end with the no-answer toast.
        open[0].close()
        a.binding.buttonTenth.performClick()
        waitUntil("no answer") { !a.busy }
        assertEquals("Ни один сервер не ответил", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun preferFastestActivatesFirstServerThatAnswersTheCore() {
        // The pings favour Dead, but Dead cannot be reached, so the pick must pass over it to
        // Alive.
        a.pingMs[dead.raw] = 1L
        a.pingMs[alive.raw] = 5L
        // Turning the switch off and then on makes sure the change to checked is seen.
        a.binding.switchNinth.isChecked = false
        a.binding.switchNinth.isChecked = true
        waitUntil("prefer fastest") { Prefs.raw(a) == alive.raw }
        assertEquals("Быстрый сервер: Alive", ShadowToast.getTextOfLatestToast())
    }
}
