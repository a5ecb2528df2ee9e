/*
 * Runs the main VPN screen. Each view is wired to a numbered router object whose id selects one of
 * the static handlers in the companion. The server, subscription, expiry and status views are
 * drawn from Prefs. Tunnel starts go through AppUtils.startVpnIfPossible, and stops go through a
 * stop intent to RaldarexVpnService. Latency results live in pingMs, keyed by each node's raw
 * link; the server list and home chips read them, and they are cleared when a subscription is
 * activated or deleted. Long work runs in scope on the main dispatcher, and onDestroy cancels it
 * along with every runnable posted on clock.
 */
package com.raldarex.vpn

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.ClipData
import android.content.ClipboardManager
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.net.VpnService
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.widget.NestedScrollView
import app.core.AccountStatus
import app.core.ActivateNodeContinuation
import app.core.ActivityCallback
import app.core.AutoRefreshTask
import app.core.AutoUpdateRunnable
import app.core.CheckedChangeRouter
import app.core.ClickRouter
import app.core.DialogClickRouter
import app.core.LatencyProbeCoroutine
import app.core.LoadSubscriptionContinuation
import app.core.NodeClickListener
import app.core.PingProgressContinuation
import app.core.ProbeAllNodesContinuation
import app.core.ProbeFastestContinuation
import app.core.ReloadContinuation
import app.core.RemoteVersion
import app.core.ResultProvider
import app.core.ServerOrder
import app.core.StatusReceiver
import app.core.SubscriptionDialogListener
import app.core.SubscriptionTask
import app.core.UpdateManager
import app.core.UrlFormat
import app.core.ViewClickHandler
import app.core.VpnApiException
import app.core.XrayManager
import app.core.fastestServerPick
import app.core.pingAllAndShowBest
import app.core.pingWithLimit
import app.core.refreshAccount
import app.core.refreshSubscription
import app.core.subscriptionImport
import app.core.updateCheck
import app.support.AppUtils
import app.tasks.MultiTaskRunnable
import app.tasks.ViewActionRunnable
import app.ui.binding.ItemBinding
import app.ui.binding.PanelBinding
import com.google.android.material.chip.ChipGroup
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The main screen: the panel with its three pages (home, servers, settings). Every button goes
 * through ClickRouter, every switch through CheckedChangeRouter, results through ActivityCallback.
 */
class MainActivity : AppCompatActivity() {
    /**
     * Inflated in onCreate before anything reads it; every render method and companion handler
     * reaches views through it.
     */
    lateinit var binding: PanelBinding
    /**
     * Last measured latency per node, keyed by VlessNode.raw. A negative value means no answer and
     * a missing key means never measured (see pingText).
     */
    @JvmField val pingMs: MutableMap<String, Long> = ConcurrentHashMap()
    /**
     * Main-thread handler for the delayed tasks, such as auto refresh and auto update; onDestroy
     * drops everything still queued on it.
     */
    @JvmField val clock = Handler(Looper.getMainLooper())
    /**
     * True while a long action runs; updateActionEnabled reads it to disable the four main action
     * buttons.
     */
    var busy = false
    /**
     * Guards prepare against a second subscription refresh: prepare sets it and returns early
     * while it is true.
     */
    var prepareInFlight = false
    var lastFastestPickAt = 0L
    var lastAccount: AccountStatus? = null
    /**
     * Re-read from Prefs on every access, so it reflects the latest saved subscription.
     */
    val nodes: List<VlessNode> get() = Prefs.nodes(this)

    /**
     * Main-dispatcher scope with a SupervisorJob, so one failed launch does not cancel the others;
     * onDestroy cancels it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val receiver = StatusReceiver(this)
    /**
     * The pulsing animator of the power image, or null when none runs; startPowerPulse checks it
     * to avoid stacking a second animator.
     */
    private var pulse: ValueAnimator? = null
    /**
     * Built once on first use, so the same instance is posted and removed; removeCallbacks only
     * matches that exact Runnable object.
     */
    private val autoRefresh by lazy { AutoRefreshTask(this) }
    /**
     * The three launchers are registered as field initializers, during construction, because the
     * activity result API requires registration before the activity reaches STARTED. Each
     * ActivityCallback mode (3, 4, 5) selects which result handler runs.
     */
    private val vpnConsent = registerForActivityResult(ActivityResultContracts.StartActivityForResult(), ActivityCallback(this, 3))
    private val qrScan = registerForActivityResult(ActivityResultContracts.StartActivityForResult(), ActivityCallback(this, 4))
    private val filePick = registerForActivityResult(ActivityResultContracts.StartActivityForResult(), ActivityCallback(this, 5))

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The binding is created before setContentView and before any listener below touches its
        // views.
        binding = PanelBinding.inflate(layoutInflater)
        setContentView(binding.constraintRoot)
        ViewCompat.setOnApplyWindowInsetsListener(binding.constraintRoot, ActivityCallback(this, 0))
        // Runs before the toggles below read their preferences, so they see migrated values.
        Prefs.migrateIfNeeded(this)
        with(binding) {
            // Each view's index in this list becomes its ClickRouter id, so reordering the list
            // changes which handler a view runs; for example, buttonEighth sits at index 5.
            val buttons = listOf(
                imageButtonSecond, buttonFirst, buttonFifth, buttonSecond, buttonThird, buttonEighth, buttonNinth,
                buttonTenth, buttonSixth, buttonSeventh, buttonThirteenth, buttonFourth, buttonTwelfth, buttonEleventh,
                buttonFourteenth, buttonSixteenth, imageButtonFirst, frameThird, buttonSeventeenth, buttonEighteenth,
                buttonNineteenth, compatButtonFirst, textTenth, compatButtonSecond, compatButtonThird, compatButtonFourth
            )
            buttons.forEachIndexed { id, view -> view.setOnClickListener(ClickRouter(this@MainActivity, id)) }
            // buttonFifteenth is outside the list and gets id 16, the same id as imageButtonFirst
            // at index 16 of the list.
            buttonFifteenth.setOnClickListener(ClickRouter(this@MainActivity, 16))
            // Id -1 lies outside 0 to 25, the range of the list indices above.
            cardThird.setOnClickListener(ClickRouter(this@MainActivity, -1))
            textEighth.setOnClickListener(ViewClickHandler())
            // Read in the same order as switches(): entry i is both the initial state and the
            // CheckedChangeRouter mode of switch i.
            val toggles = listOf(
                Prefs.autoConnect(this@MainActivity), Prefs.autoFailover(this@MainActivity), Prefs.autoRefresh(this@MainActivity),
                Prefs.autoUpdate(this@MainActivity), Prefs.bypassRu(this@MainActivity), Prefs.tlsFragment(this@MainActivity),
                Prefs.compactHome(this@MainActivity), Prefs.confirmDisconnect(this@MainActivity),
                Prefs.preferFastest(this@MainActivity), Prefs.showTrafficHome(this@MainActivity)
            )
            // isChecked is set before the listener is attached, so restoring the saved state does
            // not fire the save handlers.
            switches().forEachIndexed { mode, sw ->
                sw.isChecked = toggles[mode]
                sw.setOnCheckedChangeListener(CheckedChangeRouter(this@MainActivity, mode))
            }
            chipGroup.setOnCheckedStateChangeListener(ActivityCallback(this@MainActivity, 0))
            // Returning true lets the navigation bar mark the tapped item as selected.
            bottomNavigation.setOnItemSelectedListener { item -> openPage(item.itemId); true }
        }
        // Listens only for the app's state broadcast; RECEIVER_NOT_EXPORTED keeps other apps from
        // delivering to it.
        ContextCompat.registerReceiver(this, receiver, IntentFilter("com.raldarex.vpn.STATE"), ContextCompat.RECEIVER_NOT_EXPORTED)
        refreshAllUi()
        // The initial look follows the core loop, so reopening the screen while the tunnel runs
        // shows it connected.
        if (XrayManager.isRunning()) renderConnected() else renderDisconnected()
        // The first scheduled update check runs 5 000 ms after creation.
        clock.postDelayed(AutoUpdateRunnable(this), 5_000L)
    }

    override fun onResume() {
        super.onResume()
        // Refreshed on every resume because the bypass list can change in AppsBypassActivity,
        // which this screen opens.
        binding.textTwelfth.text = Prefs.bypassAppsSummary(this)
    }

    override fun onDestroy() {
        // Unregisters the receiver from onCreate. Clearing clock with a null token drops every
        // pending runnable and message, autoRefresh included.
        unregisterReceiver(receiver)
        clock.removeCallbacksAndMessages(null)
        // Cancelling scope stops running imports and probes so they do not touch views after
        // destroy.
        scope.cancel()
        super.onDestroy()
    }

    /**
     * Order matters: a switch's index here is its CheckedChangeRouter mode and the index used by
     * the groups in onSettingsChipsChanged.
     */
    private fun switches() = with(binding) {
        listOf(switchFirst, switchSecond, switchThird, switchFourth, switchFifth, switchSixth, switchSeventh, switchEighth, switchNinth, switchTenth)
    }

    // ---- Status and rendering ----

    fun setBusy(busy: Boolean, status: String) {
        // Stores the flag before updateActionEnabled reads it; the status text is replaced either
        // way.
        this.busy = busy
        binding.textTenth.text = status
        updateActionEnabled()
    }

    fun updateActionEnabled() {
        with(binding) {
            // Only these four buttons follow busy; the power button and the others stay enabled.
            listOf(buttonFirst, buttonFifth, buttonNinth, buttonTenth).forEach { it.isEnabled = !busy }
        }
    }

    fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()

    fun renderConnected() {
        // Any connecting pulse is stopped first so the full alpha set below is not overwritten by
        // the animator.
        stopPowerPulse()
        with(binding) {
            textTenth.text = "Подключено"
            textTenth.isSelected = false
            textTenth.setTextColor(getColor(R.color.vpn_connected_label))
            // Falls back to the plain connected word when no label is saved.
            textFourth.text = Prefs.label(this@MainActivity).ifBlank { "Подключено" }
            buttonEighth.text = "ВКЛ"
            buttonEighth.isSelected = false
            buttonEighth.setTextColor(getColor(R.color.vpn_connected_label))
            frameThird.isSelected = false
            frameThird.isActivated = true
            shapeableImage.alpha = 1.0f
        }
        // Removed before posting so at most one auto refresh is pending; it fires 90 000 ms (1.5
        // minutes) later.
        clock.removeCallbacks(autoRefresh)
        clock.postDelayed(autoRefresh, 90_000L)
        refreshAllUi()
    }

    fun renderDisconnected(detail: String = "Отключено") {
        stopPowerPulse()
        with(binding) {
            textTenth.text = detail
            textTenth.setTextColor(getColor(R.color.vpn_idle))
            textFourth.text = "Отключено"
            textThirteenth.text = ""
            buttonEighth.text = "ВЫКЛ"
            buttonEighth.isSelected = false
            buttonEighth.setTextColor(getColor(R.color.vpn_idle))
            frameThird.isSelected = false
            frameThird.isActivated = false
            // An alpha of 0.6 dims the power image while off, against 1.0 when connected.
            shapeableImage.alpha = 0.6f
        }
        // Cancels the pending auto refresh; nothing here reposts it until renderConnected runs.
        clock.removeCallbacks(autoRefresh)
        updateActionEnabled()
    }

    fun startPowerPulse() {
        // Repeated calls while a pulse runs are ignored.
        if (pulse != null) return
        // Fades between 1.0 and 0.4 alpha, 700 ms each way, reversing forever until stopPowerPulse
        // cancels it.
        pulse = ObjectAnimator.ofFloat(binding.shapeableImage, View.ALPHA, 1.0f, 0.4f).apply {
            duration = 700L
            repeatMode = ValueAnimator.REVERSE
            repeatCount = ValueAnimator.INFINITE
            start()
        }
    }

    private fun stopPowerPulse() {
        // cancel leaves alpha wherever the animation stopped; both render methods set it right
        // after calling this.
        pulse?.cancel()
        pulse = null
    }

    fun showPage(id: Int) {
        // Setting the selected item fires the listener set in onCreate, which calls openPage.
        binding.bottomNavigation.selectedItemId = id
    }

    private fun openPage(id: Int) {
        with(binding) {
            // Exactly one of the three scroll views is left visible for a known page id.
            scrollFirst.visibility = if (id == R.id.pageConnect) View.VISIBLE else View.GONE
            scrollSecond.visibility = if (id == R.id.pageServers) View.VISIBLE else View.GONE
            scrollThird.visibility = if (id == R.id.pageSettings) View.VISIBLE else View.GONE
            // first throws when no page is visible, so id must be one of the three page ids.
            val shown = listOf(scrollFirst, scrollSecond, scrollThird).first { it.visibility == View.VISIBLE }
            shown.post(ViewActionRunnable(shown, 0, 2))
        }
    }

    fun setUpdateBadge(on: Boolean) {
        binding.imageView.visibility = if (on) View.VISIBLE else View.GONE
    }

    /**
     * Any failure reading package info, or a null versionName, gives an empty string.
     */
    fun versionName(): String =
        runCatching { packageManager.getPackageInfo(packageName, 0).versionName }.getOrNull() ?: ""

    /** Up to three buttons: positive, negative, neutral; a null action only closes the dialog. */
    fun showAlert(title: String, message: String, vararg buttons: Pair<String, (() -> Unit)?>) {
        val builder = AlertDialog.Builder(this).setTitle(title).setMessage(message)
        // Position decides the button kind: 0 is positive, 1 is negative, and 2 or later is
        // neutral, so a fourth pair replaces the third's neutral button. A non-null action runs
        // through ResultProvider with the position as its mode.
        buttons.forEachIndexed { index, (label, action) ->
            val listener = DialogInterface.OnClickListener { _, _ -> if (action != null) ResultProvider(action, index).invoke() }
            when (index) {
                0 -> builder.setPositiveButton(label, listener)
                1 -> builder.setNegativeButton(label, listener)
                else -> builder.setNeutralButton(label, listener)
            }
        }
        // With no pairs, the dialog still gets one OK button that only closes it.
        if (buttons.isEmpty()) builder.setPositiveButton("OK", null)
        builder.show()
    }

    fun refreshAllUi() {
        with(binding) {
            // Null when no subscription is active. The add card is then forced visible, but this
            // method never hides it.
            val active = Prefs.activeSubscription(this@MainActivity)
            textSecond.text = active?.displayName() ?: "Нет подписки"
            if (active == null) cardFirst.visibility = View.VISIBLE
            textTwelfth.text = Prefs.bypassAppsSummary(this@MainActivity)
            textFourteenth.text = "Версия ${versionName()}"
            val compact = Prefs.compactHome(this@MainActivity)
            cardThird.visibility = if (compact) View.GONE else View.VISIBLE
            textThirteenth.visibility = if (Prefs.showTrafficHome(this@MainActivity)) View.VISIBLE else View.GONE
        }
        // Each call below rebuilds its own section, so refreshAllUi serves as the full redraw
        // after any state change.
        renderServerList()
        renderSubscriptions()
        updateHomeChips()
        renderExpiry()
        renderCabinetButtons()
    }

    fun renderServerList() {
        val list = binding.linearFirst
        // Rows are rebuilt from scratch on each call, so the list always matches nodes and pingMs.
        list.removeAllViews()
        val current = Prefs.raw(this)
        // Read once, so every row's listener gets the same connected state for this render.
        val running = XrayManager.isRunning()
        // Three ServerOrder comparators are nested: modes 1 and 2 wrap the one built on the
        // current link, and the nodes are sorted by that chain.
        val order = ServerOrder(ServerOrder(ServerOrder(this, current), 1, this), 2, this)
        for (node in nodes.sortedWith(order)) {
            val row = ItemBinding.inflate(layoutInflater, list)
            // Current is decided by sameServer, so a node whose link differs only after '#' still
            // counts as current.
            val isCurrent = sameServer(node.raw, current)
            row.textFirst.text = node.name
            row.textSecond.text = "${node.host}:${node.port}"
            row.textThird.text = pingText(pingMs[node.raw])
            row.textFourth.text = if (isCurrent) "●" else "○"
            row.button.text = if (isCurrent) "Текущий" else "Выбрать"
            // One listener serves both the row and its button.
            val click = NodeClickListener(this, node, isCurrent, running)
            row.rootLayout.setOnClickListener(click)
            row.button.setOnClickListener(click)
            list.addView(row.rootLayout)
        }
    }

    /**
     * Three states: null means never measured, a negative value means no answer, and anything else
     * is whole milliseconds. For example, -1 gives "нет ответа" and 84 gives "84 мс".
     */
    private fun pingText(ms: Long?): String = when {
        ms == null -> "—"
        ms < 0 -> "нет ответа"
        else -> "$ms мс"
    }

    private fun renderSubscriptions() {
        val list = binding.linearSecond
        list.removeAllViews()
        // Entries are compared by id, so a renamed entry still shows as active.
        val activeId = Prefs.activeSubscription(this)?.id
        for (entry in Prefs.subscriptions(this)) {
            val row = ItemBinding.inflate(layoutInflater, list)
            row.textFirst.text = entry.displayName()
            // shorten returns null for text without a host, which is shown as an empty line.
            row.textSecond.text = UrlFormat.shorten(entry.url) ?: ""
            // The third column is the count of nodes saved in the entry.
            row.textThird.text = "${entry.nodes.size}"
            row.textFourth.text = if (entry.id == activeId) "●" else "○"
            row.button.text = "⋮"
            // A row tap uses SubscriptionTask mode 0 and the menu button uses mode 1.
            row.rootLayout.setOnClickListener { SubscriptionTask(this, entry, 0).invoke() }
            row.button.setOnClickListener { SubscriptionTask(this, entry, 1).invoke() }
            list.addView(row.rootLayout)
        }
    }

    fun updateHomeChips() {
        val raw = Prefs.raw(this)
        // A blank label shows a dash. The ping is looked up by the saved raw link, so it is the
        // current server's latest result.
        binding.textNinth.text = "Сервер: " + Prefs.label(this).ifBlank { "—" }
        binding.textEleventh.text = "Пинг: " + pingText(pingMs[raw])
    }

    fun renderExpiry() {
        with(binding) {
            val expireAt = Prefs.expireAt(this@MainActivity)
            // expireAt is in Unix seconds; 0 or less means no limit.
            textFifth.text = if (expireAt > 0) {
                // Integer division drops partial days: 129 600 seconds left gives 1 day, and a
                // past expiry turns negative and is shown as 0 through maxOf.
                val days = (expireAt - System.currentTimeMillis() / 1000) / 86_400
                // Date takes milliseconds, hence the factor of 1000.
                val date = java.text.SimpleDateFormat("dd.MM.yyyy", java.util.Locale.US).format(java.util.Date(expireAt * 1000))
                "Срок: до $date · ${maxOf(days, 0)} дн."
            } else {
                "Срок: без ограничения"
            }
            val total = Prefs.totalBytes(this@MainActivity)
            val used = Prefs.usedBytes(this@MainActivity)
            // The total is appended only when positive, so a plan without a cap shows used traffic
            // alone.
            textSixth.text = "Трафик: ${gb(used)}" + if (total > 0) " из ${gb(total)}" else ""
            textSixth.visibility = if (Prefs.showTrafficHome(this@MainActivity)) View.VISIBLE else View.GONE
            val account = lastAccount
            // A device-limit block outranks the account name, which outranks the device id.
            textEighth.text = when {
                Prefs.deviceLimitBlocked(this@MainActivity) -> "Лимит устройств: ${Prefs.deviceLimitUsed(this@MainActivity)} из ${Prefs.deviceLimitCap(this@MainActivity)}"
                account != null && account.name.isNotBlank() -> "Аккаунт: ${account.name}"
                else -> "ID устройства: ${AppUtils.deviceId(this@MainActivity)}"
            }
        }
    }

    /**
     * Divides by 2^30 and prints two decimals with a dot under Locale.US: 1 610 612 736 bytes
     * gives "1.50 ГБ".
     */
    private fun gb(bytes: Long) = String.format(java.util.Locale.US, "%.2f ГБ", bytes / 1_073_741_824.0)

    fun renderCabinetButtons() {
        with(binding) {
            // The cabinet button needs a known URL, the renew button needs both a block reason and
            // a saved subscription, and the device-limit button follows the saved block flag.
            buttonSixth.visibility = if (Prefs.cabinetUrl(this@MainActivity).isNotBlank()) View.VISIBLE else View.GONE
            buttonSixteenth.visibility = if (needsRenewal() && Prefs.hasSubscription(this@MainActivity)) View.VISIBLE else View.GONE
            buttonEighteenth.visibility = if (Prefs.deviceLimitBlocked(this@MainActivity)) View.VISIBLE else View.GONE
        }
    }

    // ---- Servers ----

    /** Same server: the same link apart from its #name. */
    fun sameServer(a: String, b: String): Boolean =
        a.isNotBlank() && a.trim().substringBefore('#') == b.trim().substringBefore('#')

    /** Same endpoint: the same host and port. */
    fun sameEndpoint(a: String, b: String): Boolean {
        // A link that fails to parse never matches, not even itself.
        val x = runCatching { SubParser.parseVless(a) }.getOrNull() ?: return false
        val y = runCatching { SubParser.parseVless(b) }.getOrNull() ?: return false
        // The host is compared ignoring case and the port exactly, so h:443 and H:443 match
        // whatever their other parameters.
        return x.host.equals(y.host, ignoreCase = true) && x.port == y.port
    }

    /** Keeps the current server when the list still has it, else the best-ranked one. */
    fun preferStableNode(list: List<VlessNode>, currentRaw: String): VlessNode =
        list.firstOrNull { sameServer(it.raw, currentRaw) }
            ?: list.firstOrNull { sameEndpoint(it.raw, currentRaw) }
            ?: list.minByOrNull { Prefs.failoverRank(it) }
            ?: list.first()

    /**
     * Picks the Russian plural from the last one and two digits: 1 and 21 give "сервер", 2 to 4
     * and 22 give "сервера", and 5, 11 to 14 and 25 give "серверов".
     */
    fun serverWord(n: Int): String {
        val word = when {
            n % 10 == 1 && n % 100 != 11 -> "сервер"
            n % 10 in 2..4 && n % 100 !in 12..14 -> "сервера"
            else -> "серверов"
        }
        return "$n $word"
    }

    fun activateNode(node: VlessNode) {
        // The config is built from the node with the current bypass and TLS fragment settings.
        val json = SubParser.xrayJson(node, Prefs.bypassRu(this), Prefs.tlsFragment(this))
        // The link, the JSON, host:port and name are saved together as the active profile.
        Prefs.saveProfiles(this, node.raw, json, "${node.host}:${node.port}", node.name)
    }

    fun switchToNode(node: VlessNode, reconnectIfOn: Boolean, toast: Boolean) {
        // Saves first so that refreshAllUi and reconnect both see the new node.
        activateNode(node)
        refreshAllUi()
        binding.textTenth.text = "Сервер: ${node.name}"
        if (toast) toast("Сервер: ${node.name}")
        // Reconnects only when asked and while the core is running.
        if (reconnectIfOn && XrayManager.isRunning()) reconnect()
    }

    private fun reconnect() {
        // stopVpn also saves wanted=false, and the restart 250 ms later passes through the access
        // and consent checks again. It is posted on the root view rather than on clock, so the
        // clock clear in onDestroy does not remove it.
        stopVpn()
        binding.constraintRoot.postDelayed({ startVpnChecked() }, 250)
    }

    /**
     * Runs pingWithLimit: at most 8 TCP probes at once, results in input order, and onResult
     * called on the main thread after each probe.
     */
    suspend fun measureNodes(nodes: List<VlessNode>, onResult: (suspend (Int, Int, VlessNode, Long) -> Unit)?): List<Pair<VlessNode, Long>> =
        pingWithLimit(this, nodes, onResult)

    /** TCP connect time in ms, -1 when nothing answers in time. */
    fun tcpReachabilityMs(host: String, port: Int, timeoutMs: Int): Long {
        // Timing starts before the socket is made and is truncated to whole ms, so a 0.9 ms
        // connect reads 0.
        val start = System.nanoTime()
        return try {
            // use closes the socket whether the connect succeeds or throws; any exception, a
            // timeout included, maps to -1.
            Socket().use { it.connect(InetSocketAddress(host, port), timeoutMs) }
            (System.nanoTime() - start) / 1_000_000
        } catch (e: Exception) {
            -1L
        }
    }

    fun probeJson(raw: String): String = SubParser.probeJsonFromRaw(raw)

    @Suppress("UNCHECKED_CAST")
    suspend fun findFastestNode(nodes: List<VlessNode>?): Pair<VlessNode, Long>? {
        // A null list means all saved nodes; an empty one gives null.
        val list = nodes ?: this.nodes
        if (list.isEmpty()) return null
        // The coarse pass measures TCP connect times, with PingProgressContinuation as the
        // per-result callback.
        val coarse = measureNodes(list, PingProgressContinuation(this, null, 0) as suspend (Int, Int, VlessNode, Long) -> Unit)
        // Keeps only answering nodes, fastest first: results (A,120), (B,-1) and (C,45) rank as C,
        // then A.
        val ranked = coarse.filter { it.second >= 0 }.sortedBy { it.second }
        if (ranked.isEmpty()) return null
        // best starts as the fastest TCP result. ProbeFastestContinuation runs on the IO
        // dispatcher with best and ranked, and whatever it leaves in best is returned.
        val best = Ref.ObjectRef<Pair<VlessNode, Long>>()
        best.element = ranked.first()
        withContext(Dispatchers.IO, ProbeFastestContinuation(null, best, this, ranked) as suspend CoroutineScope.() -> Unit)
        return best.element
    }

    @Suppress("UNCHECKED_CAST")
    suspend fun applyPreferFastest(ranked: List<Pair<VlessNode, Long>>?) {
        // A null list returns without any message.
        val list = ranked ?: return
        val chosen = Ref.ObjectRef<VlessNode?>()
        withContext(Dispatchers.IO, ProbeAllNodesContinuation(null, chosen, this, list) as suspend CoroutineScope.() -> Unit)
        // If chosen is still null after the probe, no node was picked and the user is told none
        // answered.
        if (chosen.element == null) {
            toast("Ни один сервер не ответил")
            return
        }
        // Activation of the chosen node runs on the main dispatcher.
        withContext(Dispatchers.Main, ActivateNodeContinuation(this, chosen, null) as suspend CoroutineScope.() -> Unit)
        toast("Быстрый сервер: ${chosen.element?.name}")
    }

    // ---- Subscription ----

    fun subResolve(emergency: Boolean, src: String): SubscriptionBundle =
        LoadSubscriptionContinuation(emergency, src, this, null).invokeSuspend(Unit) as SubscriptionBundle

    /**
     * Calls invokeSuspend directly on the calling thread and casts its result, the same pattern
     * subResolve uses.
     */
    fun serverFetch(): RemoteVersion? = ReloadContinuation(this, null).invokeSuspend(Unit) as RemoteVersion?

    /** Imports [src]; [repair] reconnects with the saved config when it fails, [silent] shows nothing. */
    fun importSubscription(src: String, repair: Boolean, silent: Boolean) {
        // Silent imports leave busy and the status text untouched.
        if (!silent) setBusy(true, "Загружаю подписку…")
        // The current raw link and saved JSON are read at launch time and passed with the flags;
        // the work runs in scope.
        scope.launch { subscriptionImport(Prefs.raw(this@MainActivity), src, Prefs.json(this@MainActivity), silent, repair, false, silent) }
    }

    private fun importFromField() {
        val src = binding.editText.text.toString().trim()
        // A blank field stops with a hint instead of importing.
        if (src.isEmpty()) {
            toast("Вставьте ссылку подписки")
            return
        }
        importSubscription(src, false, false)
    }

    private fun prepare() {
        // Ignores calls while a refresh is already in flight.
        if (prepareInFlight) return
        // The saved subscription link wins; the active entry's URL is the fallback.
        val url = Prefs.sub(this).ifBlank { Prefs.activeSubscription(this)?.url.orEmpty() }
        if (url.isBlank()) {
            toast("Сначала добавьте подписку")
            return
        }
        // Set before launching, so taps during the refresh return early at the check above.
        prepareInFlight = true
        setBusy(true, "Обновляю подписку…")
        scope.launch { refreshSubscription(url) }
    }

    suspend fun refreshAccount() {
        // Does nothing when the saved link yields no origin or when there is no first node with a
        // uuid.
        val origin = AppUtils.originOf(Prefs.sub(this)) ?: return
        val uuid = nodes.firstOrNull()?.uuid ?: return
        refreshAccount(origin, uuid)
    }

    /**
     * Any non-null block reason means renewal is needed.
     */
    fun needsRenewal(): Boolean = AppUtils.accessBlockReason(this) != null

    fun offerRenewal() {
        // Without a block reason, no dialog is shown.
        val reason = AppUtils.accessBlockReason(this) ?: return
        showAlert("Нужно продление", reason, "Кабинет" to { openUrl(Prefs.cabinetUrl(this)) }, "Позже" to null)
    }

    fun offerDeviceLimit(e: VpnApiException?) {
        // Values from the exception win; with null, all three come from the saved device-limit
        // prefs.
        val message = e?.message ?: Prefs.deviceLimitMessage(this)
        val cap = e?.deviceCap ?: Prefs.deviceLimitCap(this)
        val used = e?.devicesUsed ?: Prefs.deviceLimitUsed(this)
        // Re-renders first so the screen behind the dialog shows the block state.
        renderExpiry()
        renderCabinetButtons()
        showAlert("Лимит устройств", "$message\nУстройств: $used из $cap", "Кабинет" to { openUrl(Prefs.cabinetUrl(this)) }, "OK" to null)
    }

    fun maybeAutoConnectAfterPrepare() {
        // Starts only when auto connect is on and the core is not already running.
        if (Prefs.autoConnect(this) && !XrayManager.isRunning()) startVpnChecked()
    }

    // ---- VPN ----

    fun startVpnChecked() {
        // Checks run in order: access block, then VPN consent, then start. A block clears busy and
        // shows the reason as the status.
        val block = AppUtils.accessBlockReason(this)
        if (block != null) {
            setBusy(false, block)
            // With a saved subscription the renewal dialog opens; without one, the reason appears
            // only as a toast.
            if (Prefs.hasSubscription(this)) offerRenewal() else toast(block)
            return
        }
        // VpnService.prepare returns an Intent while the user has not yet allowed this app as a
        // VPN; in that case the consent screen is launched instead of starting.
        val consent = VpnService.prepare(this)
        if (consent != null) {
            vpnConsent.launch(consent)
            return
        }
        launchVpn()
    }

    private fun launchVpn() {
        setBusy(true, "Подключаю…")
        // If the start cannot be issued, busy is cleared at once with a failure status.
        if (!AppUtils.startVpnIfPossible(this)) setBusy(false, "Не удалось подключить")
    }

    fun stopVpn() {
        // wanted=false is saved before the stop intent is sent.
        Prefs.saveWanted(this, false)
        startService(Intent(this, RaldarexVpnService::class.java).setAction(RaldarexVpnService.ACTION_STOP))
    }

    private fun togglePower() {
        // The power press starts the tunnel when the core is off; otherwise it stops it, asking
        // first when confirmDisconnect is on.
        if (!XrayManager.isRunning()) {
            startVpnChecked()
        } else if (Prefs.confirmDisconnect(this)) {
            showAlert("Отключить VPN?", "Трафик пойдёт напрямую.", "Отключить" to { stopVpn() }, "Отмена" to null)
        } else {
            stopVpn()
        }
    }

    private fun configChanged() {
        // Its return value is not used here; a running tunnel is then restarted through reconnect.
        Prefs.liveJson(this)
        if (XrayManager.isRunning()) reconnect()
    }

    private fun openUrl(url: String) {
        // A blank URL means the cabinet link has not been received yet.
        if (url.isBlank()) {
            toast("Ссылка кабинета ещё не известна")
            return
        }
        // Failures, such as no app able to open the link, become a toast.
        runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
            .onFailure { toast("Не удалось открыть ссылку") }
    }

    private fun chooseSubscription() {
        // An empty store shows a toast; otherwise picking an item runs SubscriptionTask mode 0 for
        // that entry.
        val all = Prefs.subscriptions(this)
        if (all.isEmpty()) {
            toast("Нет сохранённых подписок")
            return
        }
        AlertDialog.Builder(this).setTitle("Подписки")
            .setItems(all.map { it.displayName() }.toTypedArray()) { _, which -> SubscriptionTask(this, all[which], 0).invoke() }
            .show()
    }

    private fun readPicked(result: ActivityResult): String? {
        // A string extra named payload takes precedence over the data URI.
        result.data?.getStringExtra("payload")?.let { return it }
        val uri = result.data?.data ?: return null
        // Reads the whole stream as UTF-8; a null stream gives null.
        return contentResolver.openInputStream(uri)?.use { it.readBytes().toString(Charsets.UTF_8) }
    }

    /**
     * Static handlers called by the router objects with the activity as a; most of them ignore
     * their View.
     */
    companion object {
        // ---- Clicks (ClickRouter ids 0-25 and default; ViewClickHandler) ----

        @JvmStatic fun onActionsClick(a: MainActivity, v: View) {
            // The item order matches the which values handled in onActionsDialogChoice.
            AlertDialog.Builder(a).setTitle("Действия")
                .setItems(arrayOf("Пинг всех", "Быстрый сервер", "Обновить подписку", "Проверить обновление", "Приложения вне VPN"), DialogClickRouter(0, a))
                .show()
        }
        @JvmStatic fun onImportClick(a: MainActivity, v: View) = a.importFromField()
        @JvmStatic fun onRefreshSubscriptionClick(a: MainActivity, v: View) = a.prepare()
        @JvmStatic fun onQrScanClick(a: MainActivity, v: View) = a.qrScan.launch(Intent(a, QrImportActivity::class.java))
        /**
         * Any openable document type is accepted.
         */
        @JvmStatic fun onFilePickClick(a: MainActivity, v: View) =
            a.filePick.launch(Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"))
        @JvmStatic fun onPowerButtonClick(a: MainActivity, v: View) = a.togglePower()
        @JvmStatic fun onPingAllClick(a: MainActivity, v: View) {
            // busy is set before the launch; pingAllAndShowBest clears it on success and on error.
            a.setBusy(true, "Пинг…")
            a.scope.launch { pingAllAndShowBest(a) }
        }
        @JvmStatic fun onFastestServerClick(a: MainActivity, v: View) {
            a.setBusy(true, "Ищу быстрый сервер…")
            // Passes whether the core is running at the moment of the click.
            a.scope.launch { a.fastestServerPick(XrayManager.isRunning(), true) }
        }
        @JvmStatic fun onCabinetClick(a: MainActivity, v: View) = a.openUrl(Prefs.cabinetUrl(a))
        @JvmStatic fun onSupportClick(a: MainActivity, v: View) = a.openUrl(Prefs.supportUrl(a))
        @JvmStatic fun onUpdateCheckClick(a: MainActivity, v: View) {
            // Only the status text changes; busy is not set for the update check.
            a.binding.textTenth.text = "Проверяю обновление…"
            a.scope.launch { a.updateCheck(true) }
        }
        @JvmStatic fun onPasteClick(a: MainActivity, v: View) {
            val clip = (a.getSystemService(CLIPBOARD_SERVICE) as ClipboardManager).primaryClip
            // Uses only the first clip item, coerced to text and trimmed.
            val text = clip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.coerceToText(a)?.toString()?.trim().orEmpty()
            if (text.isEmpty()) {
                a.toast("Буфер обмена пуст")
                return
            }
            // The pasted text is shown in the field and imported at once.
            a.binding.editText.setText(text)
            a.importSubscription(text, false, false)
        }
        @JvmStatic fun onBypassAppsClick(a: MainActivity, v: View) = a.startActivity(Intent(a, AppsBypassActivity::class.java))
        @JvmStatic fun onAddSubscriptionClick(a: MainActivity, v: View) {
            // Shows the add card with an empty field on the home page.
            a.binding.cardFirst.visibility = View.VISIBLE
            a.binding.editText.setText("")
            a.showPage(R.id.pageConnect)
        }
        @JvmStatic fun onAccountRefreshClick(a: MainActivity, v: View) {
            a.scope.launch {
                a.refreshAccount()
                // Expiry is redrawn only after the account refresh finishes.
                a.renderExpiry()
            }
        }
        @JvmStatic fun onRenewClick(a: MainActivity, v: View) = a.offerRenewal()
        @JvmStatic fun onChooseSubscriptionClick(a: MainActivity, v: View) = a.chooseSubscription()
        @JvmStatic fun onPowerRingClick(a: MainActivity, v: View) = a.togglePower()
        @JvmStatic fun onSubscriptionActionsClick(a: MainActivity, v: View) {
            // Returning toast's Unit ends the handler when no subscription is active.
            val active = Prefs.activeSubscription(a) ?: return a.toast("Нет подписки")
            SubscriptionTask(a, active, 1).invoke()
        }
        @JvmStatic fun onDeviceLimitClick(a: MainActivity, v: View) = a.offerDeviceLimit(null)
        @JvmStatic fun onRetryUpdateClick(a: MainActivity, v: View) {
            // A blank pending update means there is nothing to retry.
            if (Prefs.pendingUpdate(a).isBlank()) a.toast("Нет отложенного обновления") else UpdateManager.retryPendingUpdate(a)
        }
        @JvmStatic fun onDeleteAllSubscriptionsClick(a: MainActivity, v: View) =
            a.showAlert("Удалить все подписки?", "Серверы и настройки подписок будут удалены.", "Удалить" to {
                // Stops the tunnel before its subscriptions are removed.
                if (XrayManager.isRunning()) a.stopVpn()
                Prefs.clearAllSubscriptions(a)
                // Ping results keyed by the removed links are dropped too.
                a.pingMs.clear()
                a.refreshAllUi()
            }, "Отмена" to null)
        /**
         * Offers renewal first, but only when a subscription exists. Next comes the device-limit
         * dialog; otherwise the status text is shown as a toast.
         */
        @JvmStatic fun onStatusClick(a: MainActivity, v: View) = when {
            a.needsRenewal() && Prefs.hasSubscription(a) -> a.offerRenewal()
            Prefs.deviceLimitBlocked(a) -> a.offerDeviceLimit(null)
            else -> a.toast(a.binding.textTenth.text.toString())
        }
        @JvmStatic fun onHomePageClick(a: MainActivity, v: View) = a.showPage(R.id.pageConnect)
        @JvmStatic fun onServersPageClick(a: MainActivity, v: View) = a.showPage(R.id.pageServers)
        @JvmStatic fun onSettingsPageClick(a: MainActivity, v: View) = a.showPage(R.id.pageSettings)
        @JvmStatic fun onServerCardClick(a: MainActivity, v: View) = a.showPage(R.id.pageServers)
        @JvmStatic fun onCopyTextClick(v: View) {
            // Views that are not TextViews copy an empty string.
            val text = (v as? android.widget.TextView)?.text?.toString().orEmpty()
            (v.context.getSystemService(CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("raldarex", text))
            Toast.makeText(v.context, "Скопировано", Toast.LENGTH_SHORT).show()
        }

        @JvmStatic fun onActionsDialogChoice(a: MainActivity, dialog: DialogInterface, which: Int) {
            // Positions 0 to 3 reuse the click handlers, passing the matching button; any other
            // position opens the bypass list.
            when (which) {
                0 -> onPingAllClick(a, a.binding.buttonNinth)
                1 -> onFastestServerClick(a, a.binding.buttonTenth)
                2 -> a.prepare()
                3 -> onUpdateCheckClick(a, a.binding.buttonThirteenth)
                else -> onBypassAppsClick(a, a.binding.buttonTwelfth)
            }
        }

        // ---- Alert buttons (ResultProvider modes) ----

        @JvmStatic fun runPositiveAction(action: () -> Any?): Any = action().let { Unit }
        /**
         * Each of these runs the action, discards its value and returns Unit.
         */
        @JvmStatic fun runNegativeAction(action: () -> Any?): Any = action().let { Unit }
        @JvmStatic fun runNeutralAction(action: () -> Any?): Any = action().let { Unit }

        // ---- Settings (CheckedChangeRouter modes 0-9, the chip group) ----

        @JvmStatic fun onAutoConnectToggled(a: MainActivity, b: CompoundButton, on: Boolean) = Prefs.saveAutoConnect(a, on)
        @JvmStatic fun onAutoFailoverToggled(a: MainActivity, b: CompoundButton, on: Boolean) = Prefs.saveAutoFailover(a, on)
        /**
         * Always cancels the pending refresh, then reposts it 90 000 ms out only when switched on
         * while connected.
         */
        @JvmStatic fun onAutoRefreshToggled(a: MainActivity, b: CompoundButton, on: Boolean) {
            Prefs.saveAutoRefresh(a, on)
            a.clock.removeCallbacks(a.autoRefresh)
            if (on && XrayManager.isRunning()) a.clock.postDelayed(a.autoRefresh, 90_000L)
        }
        @JvmStatic fun onAutoUpdateToggled(a: MainActivity, b: CompoundButton, on: Boolean) {
            Prefs.saveAutoUpdate(a, on)
            // Each switch-on posts one AutoUpdateRunnable 900 000 ms (15 minutes) later.
            if (on) a.clock.postDelayed(AutoUpdateRunnable(a), 900_000L)
        }
        @JvmStatic fun onBypassRuToggled(a: MainActivity, b: CompoundButton, on: Boolean) {
            Prefs.saveBypassRu(a, on)
            // Bypass and TLS fragment both go through configChanged, which restarts a running
            // tunnel.
            a.configChanged()
        }
        @JvmStatic fun onTlsFragmentToggled(a: MainActivity, b: CompoundButton, on: Boolean) {
            Prefs.saveTlsFragment(a, on)
            a.configChanged()
        }
        @JvmStatic fun onCompactHomeToggled(a: MainActivity, b: CompoundButton, on: Boolean) {
            Prefs.saveCompactHome(a, on)
            // Compact home and traffic visibility take effect through a full refreshAllUi redraw.
            a.refreshAllUi()
        }
        @JvmStatic fun onConfirmDisconnectToggled(a: MainActivity, b: CompoundButton, on: Boolean) = Prefs.saveConfirmDisconnect(a, on)
        @JvmStatic fun onPreferFastestToggled(a: MainActivity, b: CompoundButton, on: Boolean) {
            Prefs.savePreferFastest(a, on)
            // Switching off only saves the flag.
            if (!on) return
            // Builds the ranked list from cached pings without new probes, skipping nodes never
            // measured or with a negative result: pingMs {A:120, B:-1, C:45} gives
            // [(C,45),(A,120)].
            val ranked = a.nodes.mapNotNull { n -> a.pingMs[n.raw]?.takeIf { it >= 0 }?.let { n to it } }.sortedBy { it.second }
            // With no usable cached ping, nothing is launched.
            if (ranked.isNotEmpty()) a.scope.launch { a.applyPreferFastest(ranked) }
        }
        @JvmStatic fun onShowTrafficHomeToggled(a: MainActivity, b: CompoundButton, on: Boolean) {
            Prefs.saveShowTrafficHome(a, on)
            a.refreshAllUi()
        }

        /** Chips filter the settings page: all, connection, screen, updates. */
        @JvmStatic fun onSettingsChipsChanged(a: MainActivity, group: ChipGroup, ids: List<Int>) {
            // Switch indices per chip: chipFirst gets 0, 1, 4, 5, 8 (auto connect, failover,
            // bypass, TLS fragment, prefer fastest), chipSecond gets 6, 7, 9 (compact home,
            // confirm disconnect, traffic), and chipThird gets 2, 3 (auto refresh, auto update).
            val groups = mapOf(
                R.id.chipFirst to listOf(0, 1, 4, 5, 8),
                R.id.chipSecond to listOf(6, 7, 9),
                R.id.chipThird to listOf(2, 3)
            )
            // Only the first checked chip counts; no chip, or an id missing from groups, gives
            // null, which shows every switch.
            val shown = groups[ids.firstOrNull()]
            a.switches().forEachIndexed { i, sw -> sw.visibility = if (shown == null || i in shown) View.VISIBLE else View.GONE }
        }

        // ---- Results (ActivityCallback modes), insets, posted events ----

        @JvmStatic fun onVpnPermissionResult(a: MainActivity, r: ActivityResult) {
            // Refused consent clears busy with a message.
            if (r.resultCode == RESULT_OK) a.launchVpn() else a.setBusy(false, "Нет разрешения на VPN")
        }
        @JvmStatic fun onQrScanResult(a: MainActivity, r: ActivityResult) {
            // A successful scan is handed to MultiTaskRunnable kind 8 on clock; a cancelled one
            // gets a toast.
            if (r.resultCode == RESULT_OK) a.clock.post(MultiTaskRunnable(a, 8, r)) else a.toast("QR-код не считан")
        }
        @JvmStatic fun onFileResult(a: MainActivity, r: ActivityResult) {
            // A cancelled file pick stays silent.
            if (r.resultCode == RESULT_OK) a.clock.post(MultiTaskRunnable(a, 8, r))
        }
        @JvmStatic fun importPickedResult(a: MainActivity, r: ActivityResult) {
            // Read errors are treated as empty input.
            val text = runCatching { a.readPicked(r) }.getOrNull()?.trim().orEmpty()
            if (text.isEmpty()) {
                a.toast("Пустой файл или код")
                return
            }
            a.binding.editText.setText(text)
            a.importSubscription(text, false, false)
        }
        @JvmStatic fun applyWindowInsets(a: MainActivity, v: View, insets: WindowInsetsCompat): WindowInsetsCompat {
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            // Pads the view by the system bars and returns the insets unconsumed, so child views
            // still receive them.
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom)
            return insets
        }
        @JvmStatic fun scrollToPosition(view: NestedScrollView, y: Int) = view.smoothScrollTo(0, y)

        // ---- Server rows ----

        @JvmStatic fun onServerRowClick(a: MainActivity, isCurrent: Boolean, connected: Boolean, node: VlessNode, v: View) {
            // A tap on the current server skips switching but still re-measures it.
            if (!isCurrent) a.switchToNode(node, reconnectIfOn = connected, toast = true)
            a.scope.launch {
                @Suppress("UNCHECKED_CAST")
                val ms = runCatching {
                    withContext(Dispatchers.IO, LatencyProbeCoroutine(null, a, node.raw) as suspend CoroutineScope.() -> Long)
                }.getOrDefault(-1L)
                // The cache and views are updated after the probe, back on the main dispatcher.
                a.pingMs[node.raw] = ms
                a.renderServerList()
                a.updateHomeChips()
                a.binding.textSeventh.text = "${node.name}: " + a.pingText(ms)
            }
        }

        // ---- Saved subscriptions (SubscriptionTask modes, rename dialog) ----

        @JvmStatic fun activateSubscription(a: MainActivity, entry: SubscriptionEntry): Any {
            // Only a successful switch clears the ping cache, redraws and shows the toast.
            if (Prefs.activateSubscription(a, entry.id)) {
                a.pingMs.clear()
                a.refreshAllUi()
                a.toast("Активна: ${entry.displayName()}")
            }
            return Unit
        }
        @JvmStatic fun showSubscriptionActions(a: MainActivity, entry: SubscriptionEntry): Any {
            // Maps menu position to a SubscriptionTask mode: position 0 to 0, 1 to 4, 2 to 3 and 3
            // to 5.
            val modes = intArrayOf(0, 4, 3, 5)
            AlertDialog.Builder(a).setTitle(entry.displayName())
                .setItems(arrayOf("Сделать активной", "Обновить", "Переименовать", "Удалить")) { _, which ->
                    SubscriptionTask(a, entry, modes[which]).invoke()
                }
                .show()
            return Unit
        }
        @JvmStatic fun showRenameDialog(a: MainActivity, entry: SubscriptionEntry): Any {
            val input = EditText(a)
            input.setText(entry.displayName())
            // Saving is done by SubscriptionDialogListener, which is given this input field.
            AlertDialog.Builder(a).setTitle("Название подписки").setView(input)
                .setPositiveButton("Сохранить", SubscriptionDialogListener(a, entry, input))
                .setNegativeButton("Отмена", null)
                .show()
            return Unit
        }
        @JvmStatic fun activateAndRefreshSubscription(a: MainActivity, entry: SubscriptionEntry): Any {
            activateSubscription(a, entry)
            // Links starting with http refresh through prepare, which uses the saved link first
            // and then the active URL; any other text is imported as it is.
            if (entry.url.startsWith("http")) a.prepare() else a.importSubscription(entry.url, false, false)
            return Unit
        }
        @JvmStatic fun confirmDeleteSubscription(a: MainActivity, entry: SubscriptionEntry): Any {
            // On confirm, SubscriptionTask runs with its default mode.
            a.showAlert("Удалить подписку?", entry.displayName(), "Удалить" to { SubscriptionTask(a, entry).invoke() }, "Отмена" to null)
            return Unit
        }
        @JvmStatic fun deleteSubscription(a: MainActivity, entry: SubscriptionEntry): Any {
            Prefs.removeSubscription(a, entry.id)
            // Clears all cached pings, not only those of the removed entry.
            a.pingMs.clear()
            a.refreshAllUi()
            a.toast("Подписка удалена")
            return Unit
        }
        @JvmStatic fun renameSubscription(a: MainActivity, entry: SubscriptionEntry, input: EditText, dialog: DialogInterface, which: Int) {
            // The input text is passed as typed, without trimming.
            Prefs.renameSubscription(a, entry.id, input.text.toString())
            a.refreshAllUi()
        }
    }
}
