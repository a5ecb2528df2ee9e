/*
 * Keeps the app's VPN settings and saved subscriptions in one private SharedPreferences file.
 * Subscriptions live as a JSON array under "subs", with "active_sub_id" pointing at one entry. The
 * active entry's fields are also copied into flat keys such as "raw", "json", "nodes" and
 * "expire_at", and the simple getters read those keys. Writers of flat keys (saveProfiles,
 * saveExpiry, saveNodes, saveAccountFlags) then call a matching syncActive* method to copy the
 * change back into the list entry, and most list reads first run migrateIfNeeded, which builds the
 * list from the flat keys once. Other helpers rank VLESS nodes for failover, choose the next node
 * on another host, and work out cabinet and update origins.
 */
package com.raldarex.vpn

import android.content.Context
import app.support.AppUtils
import android.net.Uri
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

object Prefs {
    /**
     * Each call opens the same named file. Every write here uses apply(), which updates the
     * in-memory values at once and writes to disk later, so a getter called right after a save
     * already sees the new value.
     */
    private fun p(ctx: Context) = ctx.getSharedPreferences("raldarex", Context.MODE_PRIVATE)

    /** The fixed backend origin; the "fixed_origin" key points it elsewhere (runs and tests on one machine). */
    private fun fixedOrigin(ctx: Context) = (p(ctx).getString("fixed_origin", null) ?: "http://203.0.113.10").trimEnd('/')

    /**
     * A blank id is replaced by a random UUID made during this parse. Blank node strings are
     * dropped, missing numbers read as 0, and a missing "account_enabled" reads as true.
     */
    private fun parseEntry(o: JSONObject): SubscriptionEntry {
        val nodesArr = o.optJSONArray("nodes") ?: JSONArray()
        return SubscriptionEntry(
            id = o.optString("id").ifBlank { UUID.randomUUID().toString() },
            url = o.optString("url"),
            label = o.optString("label"),
            nodes = List(nodesArr.length()) { nodesArr.optString(it) }.filter { it.isNotBlank() },
            raw = o.optString("raw"),
            json = o.optString("json"),
            domain = o.optString("domain"),
            expireAt = o.optLong("expire_at"),
            usedBytes = o.optLong("used_bytes"),
            totalBytes = o.optLong("total_bytes"),
            accountEnabled = o.optBoolean("account_enabled", true),
            blockReason = o.optString("block_reason")
        )
    }

    /**
     * Rewrites the whole list and the active id in one edit but leaves the flat keys untouched;
     * callers must call project as well when the flat view has to change.
     */
    private fun persistList(ctx: Context, list: List<SubscriptionEntry>, activeId: String) {
        val arr = JSONArray()
        list.forEach { arr.put(toJson(it)) }
        p(ctx).edit()
            .putString("subs", arr.toString())
            .putString("active_sub_id", activeId)
            .apply()
    }

    /**
     * Copies every field of the entry, its id included, into the flat keys that the plain getters
     * read, so after this call those getters describe this entry.
     */
    private fun project(ctx: Context, entry: SubscriptionEntry) {
        val nodesArr = JSONArray()
        entry.nodes.forEach { nodesArr.put(it) }
        p(ctx).edit()
            .putString("sub", entry.url)
            .putString("raw", entry.raw)
            .putString("json", entry.json)
            .putString("domain", entry.domain)
            .putString("label", entry.label)
            .putString("nodes", nodesArr.toString())
            .putLong("expire_at", entry.expireAt)
            .putLong("used_bytes", entry.usedBytes)
            .putLong("total_bytes", entry.totalBytes)
            .putBoolean("account_enabled", entry.accountEnabled)
            .putString("block_reason", entry.blockReason)
            .putString("active_sub_id", entry.id)
            .apply()
    }

    /**
     * Uses the same keys that parseEntry reads; a field added to one of them has to be added to
     * the other, or it will not survive a save and reload.
     */
    private fun toJson(entry: SubscriptionEntry): JSONObject {
        val nodesArr = JSONArray()
        entry.nodes.forEach { nodesArr.put(it) }
        return JSONObject()
            .put("id", entry.id)
            .put("url", entry.url)
            .put("label", entry.label)
            .put("nodes", nodesArr)
            .put("raw", entry.raw)
            .put("json", entry.json)
            .put("domain", entry.domain)
            .put("expire_at", entry.expireAt)
            .put("used_bytes", entry.usedBytes)
            .put("total_bytes", entry.totalBytes)
            .put("account_enabled", entry.accountEnabled)
            .put("block_reason", entry.blockReason)
    }

    // ── Аккаунт ───────────────────────────────────────────────────

    fun saveAccountFlags(ctx: Context, enabled: Boolean, blockReason: String = "") {
        // Updates the flat flags first, then the active list entry, so both views agree.
        p(ctx).edit()
            .putBoolean("account_enabled", enabled)
            .putString("block_reason", blockReason)
            .apply()
        syncActiveAccount(ctx, enabled, blockReason)
    }

    fun saveAutoConnect(ctx: Context, enabled: Boolean) = p(ctx).edit().putBoolean("auto_connect", enabled).apply()

    fun saveAutoFailover(ctx: Context, enabled: Boolean) = p(ctx).edit().putBoolean("auto_failover", enabled).apply()

    fun saveAutoRefresh(ctx: Context, enabled: Boolean) = p(ctx).edit().putBoolean("auto_refresh", enabled).apply()

    fun saveAutoUpdate(ctx: Context, enabled: Boolean) = p(ctx).edit().putBoolean("auto_update", enabled).apply()

    fun accountEnabled(ctx: Context): Boolean = p(ctx).getBoolean("account_enabled", true)

    /**
     * Running the migration first means that on an old install this returns the id of the entry
     * just built from the flat keys, not an empty string.
     */
    fun activeSubId(ctx: Context): String {
        migrateIfNeeded(ctx)
        return p(ctx).getString("active_sub_id", "") ?: ""
    }

    fun activeSubscription(ctx: Context): SubscriptionEntry? {
        val all = subscriptions(ctx)
        if (all.isEmpty()) return null
        val id = activeSubId(ctx)
        // A blank or stale stored id falls back to the first entry, so a non-empty list always
        // yields an entry.
        return all.find { it.id == id } ?: all.first()
    }

    /**
     * Returns false and changes nothing when the id is not in the list; otherwise the flat keys
     * are replaced by that entry's values.
     */
    fun activateSubscription(ctx: Context, id: String): Boolean {
        val entry = subscriptions(ctx).find { it.id == id } ?: return false
        project(ctx, entry)
        p(ctx).edit().putString("active_sub_id", entry.id).apply()
        return true
    }

    /**
     * Moves the stored index one step and wraps it: an index of 2 with nodeCount 3 becomes 0. A
     * count of zero or less returns 0 and writes nothing.
     */
    fun advanceFailover(ctx: Context, nodeCount: Int): Int {
        if (nodeCount <= 0) return 0
        val next = (failoverIndex(ctx) + 1) % nodeCount
        p(ctx).edit().putInt("failover_idx", next).apply()
        return next
    }

    /**
     * Auto-connect is off by default; auto failover, refresh and update are on by default.
     */
    fun autoConnect(ctx: Context): Boolean = p(ctx).getBoolean("auto_connect", false)
    fun autoFailover(ctx: Context): Boolean = p(ctx).getBoolean("auto_failover", true)
    fun autoRefresh(ctx: Context): Boolean = p(ctx).getBoolean("auto_refresh", true)
    fun autoUpdate(ctx: Context): Boolean = p(ctx).getBoolean("auto_update", true)

    fun blockReason(ctx: Context): String = p(ctx).getString("block_reason", "") ?: ""

    /**
     * Stored as a JSON array of package names. Names are trimmed, blank ones are skipped, and text
     * that is not valid JSON gives an empty set.
     */
    fun bypassApps(ctx: Context): Set<String> {
        val raw = p(ctx).getString("bypass_apps", "") ?: ""
        if (raw.isBlank()) return emptySet()
        return runCatching {
            val arr = JSONArray(raw)
            buildSet {
                for (i in 0 until arr.length()) {
                    val pkg = arr.optString(i).trim()
                    if (pkg.isNotBlank()) add(pkg)
                }
            }
        }.getOrDefault(emptySet())
    }

    /**
     * Chooses one of three messages by count: zero, one, or more than one with the count included.
     */
    fun bypassAppsSummary(ctx: Context): String {
        val n = bypassApps(ctx).size
        return when (n) {
            0 -> "Все приложения идут через VPN"
            1 -> "1 приложение вне VPN"
            else -> "$n приложений вне VPN"
        }
    }

    /**
     * The first call, when "bypass_ru_v4" is not yet set, forces the setting on, sets the marker
     * flags and clears the cached "json" so the config is rebuilt with the new value. Later calls
     * only read the flag.
     */
    fun bypassRu(ctx: Context): Boolean {
        val sp = p(ctx)
        if (!sp.getBoolean("bypass_ru_v4", false)) {
            sp.edit()
                .putBoolean("bypass_ru", true)
                .putBoolean("bypass_ru_v3", true)
                .putBoolean("bypass_ru_v4", true)
                .putString("json", "")
                .apply()
        }
        return sp.getBoolean("bypass_ru", true)
    }
    /**
     * The stored value is normalized and then rewritten by publicCabinetUrl against the fixed
     * origin; an invalid or missing value comes back as an empty string.
     */
    fun cabinetUrl(ctx: Context): String = publicCabinetUrl(normalizeCabinetUrl(p(ctx).getString("cabinet_url", "") ?: ""), fixedOrigin(ctx))

    /**
     * Writes an empty "[]" list instead of removing "subs", so migrateIfNeeded will not rebuild an
     * entry from flat keys. It also removes those flat keys, drops any pending payment and clears
     * "wanted".
     */
    fun clearAllSubscriptions(ctx: Context) {
        p(ctx).edit()
            .putString("subs", "[]")
            .putString("active_sub_id", "")
            .remove("sub").remove("raw").remove("json").remove("domain").remove("label")
            .remove("nodes")
            .remove("expire_at").remove("used_bytes").remove("total_bytes")
            .remove("pending_pay")
            .remove("account_enabled").remove("block_reason")
            .putBoolean("wanted", false)
            .apply()
    }

    /**
     * Clears only the flat usage keys; the stored list entry keeps its own values.
     */
    fun clearExpiry(ctx: Context) {
        p(ctx).edit().remove("expire_at").remove("used_bytes").remove("total_bytes").apply()
    }
    fun clearPendingPay(ctx: Context) = p(ctx).edit().remove("pending_pay").apply()

    fun clearSubscription(ctx: Context) {
        removeActiveSubscription(ctx)
    }

    fun compactHome(ctx: Context): Boolean = p(ctx).getBoolean("compact_home", false)
    fun confirmDisconnect(ctx: Context): Boolean = p(ctx).getBoolean("confirm_disconnect", false)

    fun deviceLimitBlocked(ctx: Context): Boolean = p(ctx).getBoolean("device_limit_blocked", false)
    fun deviceLimitCap(ctx: Context): Int = p(ctx).getInt("device_limit_cap", 0)
    fun deviceLimitMessage(ctx: Context): String = p(ctx).getString("device_limit_message", "") ?: ""
    /**
     * Returns -1 when nothing is stored, which is different from a stored 0.
     */
    fun deviceLimitUsed(ctx: Context): Int = p(ctx).getInt("device_limit_used", -1)
    fun domain(ctx: Context): String = p(ctx).getString("domain", "") ?: ""

    fun expireAt(ctx: Context): Long = p(ctx).getLong("expire_at", 0L)

    fun failoverIndex(ctx: Context): Int = p(ctx).getInt("failover_idx", 0)

    /**
     * A blank network counts as tcp and a blank security as reality. Worked cases: tcp+reality on
     * 443 gives 0, tcp+reality on 8443 gives 1, xhttp+reality gives 2, xhttp+tls gives 3, and ws
     * with no security gives 4. The checks run in order, so a node whose name contains "cdn" but
     * uses tcp+reality still gets 0 or 1.
     */
    fun failoverRank(node: VlessNode): Int {
        val net = (node.network.ifBlank { "tcp" }).lowercase()
        val security = (node.security.ifBlank { "reality" }).lowercase()
        val name = node.name.lowercase()
        val isCdn = "cdn" in name || (net == "xhttp" && security == "tls")
        return when {
            net == "tcp" && security == "reality" && node.port == 443 -> 0
            net == "tcp" && security == "reality" -> 1
            net == "xhttp" && security == "reality" -> 2
            isCdn -> 3
            else -> 4
        }
    }

    /**
     * Also true when only the flat "sub" or "raw" keys are set, even if the list is empty.
     */
    fun hasSubscription(ctx: Context): Boolean = subscriptions(ctx).isNotEmpty() || sub(ctx).isNotBlank() || raw(ctx).isNotBlank()

    fun json(ctx: Context): String = p(ctx).getString("json", "") ?: ""

    fun label(ctx: Context): String = p(ctx).getString("label", "") ?: ""

    fun lastUpdateCheck(ctx: Context): Long = p(ctx).getLong("last_update_check", 0L)

    /**
     * Rebuilds the config from "raw" on every call using the current bypass and fragment flags.
     * When the result differs from the cache, saveProfiles stores it with the existing domain and
     * label, which also updates the active entry. A blank "raw" or any exception returns the
     * cached json. Because bypassRu and tlsFragment may clear "json" on their first run, the first
     * rebuild then always differs and gets saved.
     */
    fun liveJson(ctx: Context): String {
        val src = raw(ctx)
        if (src.isBlank()) return json(ctx)
        return runCatching {
            val fresh = SubParser.buildConfig(src, bypassRu(ctx), tlsFragment(ctx))
            if (fresh != json(ctx)) saveProfiles(ctx, src, fresh, domain(ctx), label(ctx))
            fresh
        }.getOrElse { json(ctx) }
    }

    /**
     * First drops a pending update whose URL contains the listed host, compared without case. Once
     * "subs" exists the function returns at once, so the list is built from flat keys at most
     * once, and an install with no flat subscription gets an empty list.
     */
    fun migrateIfNeeded(ctx: Context) {
        val sp = p(ctx)
        val pending = sp.getString("pending_update", "") ?: ""
        if (pending.contains("service.example", ignoreCase = true)) {
            sp.edit().remove("pending_update").apply()
        }
        if (sp.contains("subs")) return
        val url = sp.getString("sub", "") ?: ""
        val rawSrc = sp.getString("raw", "") ?: ""
        if (url.isBlank() && rawSrc.isBlank()) {
            sp.edit().putString("subs", "[]").putString("active_sub_id", "").apply()
            return
        }
        // nodes() reads the flat "nodes" links and falls back to "raw". If nothing parses, the raw
        // link itself becomes the only node, and the URL falls back to that raw link.
        val legacyNodes = nodes(ctx).map { it.raw }
        val entry = SubscriptionEntry(
            id = UUID.randomUUID().toString(),
            url = url.ifBlank { rawSrc },
            label = sp.getString("label", "") ?: "",
            nodes = legacyNodes.ifEmpty { if (rawSrc.isNotBlank()) listOf(rawSrc) else emptyList() },
            raw = rawSrc,
            json = sp.getString("json", "") ?: "",
            domain = sp.getString("domain", "") ?: "",
            expireAt = sp.getLong("expire_at", 0L),
            usedBytes = sp.getLong("used_bytes", 0L),
            totalBytes = sp.getLong("total_bytes", 0L),
            accountEnabled = sp.getBoolean("account_enabled", true),
            blockReason = sp.getString("block_reason", "") ?: ""
        )
        persistList(ctx, listOf(entry), entry.id)
    }

    /**
     * Picks a node on a different host. Example: A1 (host a, tcp+reality, 443), B1 (host b,
     * xhttp+reality), C1 (host c, tcp+reality, 443), with the current node A1. The best node per
     * other host gives B1 (rank 2) and C1 (rank 0), sorted as [C1, B1]. With a stored index of 0
     * it returns C1 and stores 1; the next call returns B1 and stores 0. If every node shares one
     * host, the full ranked list is used, current node included.
     */
    fun nextFailoverNode(ctx: Context, currentRaw: String = raw(ctx)): VlessNode? {
        val all = nodes(ctx)
        if (all.isEmpty()) return null
        if (all.size == 1) return all.first()
        // Only the incoming link is trimmed; a link with no match treats the first node as the
        // current one.
        val current = all.find { it.raw == currentRaw.trim() } ?: all.first()
        val currentHost = current.host.trim().lowercase()
        val differentHost = all.filter { it.host.trim().lowercase() != currentHost }
        val tier = if (differentHost.isNotEmpty()) {
            differentHost
                .groupBy { it.host.trim().lowercase() }
                .values
                .map { group -> group.minWith(compareBy({ failoverRank(it) }, { it.port }, { it.name })) }
                .sortedWith(compareBy({ failoverRank(it) }, { it.name }))
        } else {
            rankedFailoverNodes(ctx)
        }
        if (tier.isEmpty()) return current
        // A single candidate is returned without moving the stored index.
        if (tier.size == 1) return tier.first()
        // floorMod keeps the index in range even when the list has shrunk since it was stored, or
        // the stored value is negative.
        val idx = Math.floorMod(failoverIndex(ctx), tier.size)
        p(ctx).edit().putInt("failover_idx", (idx + 1) % tier.size).apply()
        return tier[idx]
    }

    /**
     * Links that fail to parse are skipped. If none of the stored links parse, the single "raw"
     * link is tried; a failure there gives an empty list.
     */
    fun nodes(ctx: Context): List<VlessNode> {
        val links = runCatching {
            val jsonArr = JSONArray(p(ctx).getString("nodes", "") ?: "")
            List(jsonArr.length()) { jsonArr.optString(it) }
        }.getOrDefault(emptyList())
        val parsed = links.mapNotNull { runCatching { SubParser.parseVless(it) }.getOrNull() }
        if (parsed.isNotEmpty()) return parsed
        val single = raw(ctx).takeIf { it.isNotBlank() } ?: return emptyList()
        return runCatching { listOf(SubParser.parseVless(single)) }.getOrDefault(emptyList())
    }

    fun normalizeCabinetUrl(raw: String): String {
        var url = raw.trim()
        if (url.isBlank()) return ""
        if (!url.startsWith("http://") && !url.startsWith("https://")) return ""
        url = url.replace(Regex("^(https?://[^/]+)/cabinet(\\?|$)")) { m ->
            "${m.groupValues[1]}/app/cabinet${m.groupValues[2]}"
        }
        if (url.matches(Regex("https?://[^/]+/app/?"))) {
            url = url.trimEnd('/') + "/cabinet"
        }
        return url
    }

    fun pendingUpdate(ctx: Context): String = p(ctx).getString("pending_update", "") ?: ""

    /**
     * Same one-time pattern as bypassRu: until "prefer_fastest_v3" is set, the first call forces
     * the setting on.
     */
    fun preferFastest(ctx: Context): Boolean {
        val sp = p(ctx)
        if (!sp.getBoolean("prefer_fastest_v3", false)) {
            sp.edit()
                .putBoolean("prefer_fastest", true)
                .putBoolean("prefer_fastest_v2", true)
                .putBoolean("prefer_fastest_v3", true)
                .apply()
        }
        return sp.getBoolean("prefer_fastest", true)
    }

    /**
     * A URL counts as direct when its host is only digits and dots, its port is 8088 or 8444, or
     * it is the listed host or its www form over a scheme other than https (&& binds tighter than
     * ||). Other URLs are returned, with http upgraded to https.
     */
    fun publicCabinetUrl(raw: String, fixedOrigin: String): String {
        val url = normalizeCabinetUrl(raw)
        if (url.isBlank()) return ""
        val uri = runCatching { Uri.parse(url) }.getOrNull() ?: return url
        val host = uri.host.orEmpty()
        if (host.isBlank()) return url
        val path = uri.encodedPath.orEmpty().ifBlank { "/app/cabinet" }
        val query = uri.encodedQuery?.takeIf { it.isNotBlank() }?.let { "?$it" }.orEmpty()
        val directHost = host.replace(".", "").all { ch -> ch.isDigit() }
            || uri.port == 8088
            || uri.port == 8444
            || (host.equals("service.example", ignoreCase = true)
            || host.equals("www.service.example", ignoreCase = true)) && !uri.scheme.equals("https", ignoreCase = true)
        if (!directHost) {
            return if (uri.scheme.equals("http", ignoreCase = true)) {
                url.replaceFirst(Regex("^http://", RegexOption.IGNORE_CASE), "https://")
            } else {
                url
            }
        }
        return buildString {
            append("http://")
            append(fixedOrigin.removePrefix("http://"))
            append(
                when {
                    path.contains("/cabinet") -> path
                    path.endsWith("/app") -> "/app/cabinet"
                    path.endsWith("/app/") -> "/app/cabinet"
                    else -> "/app/cabinet"
                }
            )
            append(query)
        }
    }

    /**
     * Sorts by failover rank, then by name, to break ties.
     */
    fun rankedFailoverNodes(ctx: Context): List<VlessNode> =
        nodes(ctx).sortedWith(
            compareBy<VlessNode> { failoverRank(it) }
                .thenBy { it.name }
        )

    fun raw(ctx: Context): String = p(ctx).getString("raw", "") ?: ""

    /**
     * When no id is stored, the id of the first entry is used; a blank result means the list is
     * empty, so everything is cleared.
     */
    fun removeActiveSubscription(ctx: Context) {
        val id = activeSubId(ctx).ifBlank { activeSubscription(ctx)?.id.orEmpty() }
        if (id.isBlank()) {
            clearAllSubscriptions(ctx)
            return
        }
        removeSubscription(ctx, id)
    }

    /**
     * Removing the last entry clears everything. If the removed entry was active, the first
     * remaining entry becomes active and is projected; otherwise the still-active entry is
     * projected again. An unknown id leaves the list as it was, but it is still rewritten and
     * projected.
     */
    fun removeSubscription(ctx: Context, id: String) {
        migrateIfNeeded(ctx)
        val list = subscriptions(ctx).filter { it.id != id }
        if (list.isEmpty()) {
            clearAllSubscriptions(ctx)
            return
        }
        // This is read before persistList, so it still sees the old list, including the entry
        // being removed.
        val active = activeSubscription(ctx)?.id.orEmpty()
        val newActive = if (active == id) list.first().id else active
        persistList(ctx, list, newActive)
        list.find { it.id == newActive }?.let { project(ctx, it) }
    }

    /**
     * The label is trimmed. Only when the renamed entry is the active one is the flat "label" key
     * updated too.
     */
    fun renameSubscription(ctx: Context, id: String, label: String): Boolean {
        migrateIfNeeded(ctx)
        val list = subscriptions(ctx).toMutableList()
        val idx = list.indexOfFirst { it.id == id }
        if (idx < 0) return false
        val updatedLabel = label.trim()
        list[idx] = list[idx].copy(label = updatedLabel)
        val activeId = activeSubId(ctx)
        persistList(ctx, list, activeId)
        if (activeId == id) {
            p(ctx).edit().putString("label", updatedLabel).apply()
        }
        return true
    }

    /**
     * Sorting keeps the stored text stable for the same set. Blank names are dropped here, but
     * names are not trimmed until bypassApps reads them.
     */
    fun saveBypassApps(ctx: Context, packages: Set<String>) {
        val arr = JSONArray()
        packages.filter { it.isNotBlank() }.sorted().forEach { arr.put(it) }
        p(ctx).edit().putString("bypass_apps", arr.toString()).apply()
    }

    fun saveBypassRu(ctx: Context, enabled: Boolean) = p(ctx).edit().putBoolean("bypass_ru", enabled).apply()

    /**
     * Input that does not normalize removes the key, after which cabinetUrl returns an empty
     * string.
     */
    fun saveCabinetUrl(ctx: Context, url: String) {
        val normalized = normalizeCabinetUrl(url)
        if (normalized.isBlank()) {
            p(ctx).edit().remove("cabinet_url").apply()
            return
        }
        p(ctx).edit().putString("cabinet_url", normalized).apply()
    }

    fun saveCompactHome(ctx: Context, enabled: Boolean) = p(ctx).edit().putBoolean("compact_home", enabled).apply()
    fun saveConfirmDisconnect(ctx: Context, enabled: Boolean) = p(ctx).edit().putBoolean("confirm_disconnect", enabled).apply()

    /**
     * When blocked, the message is cut to 240 characters and a negative cap is stored as 0.
     * Unblocking removes the details, so the getters fall back to "", 0 and -1.
     */
    fun saveDeviceLimitBlocked(ctx: Context, blocked: Boolean, message: String = "", cap: Int = 0, used: Int = -1) {
        p(ctx).edit().apply {
            putBoolean("device_limit_blocked", blocked)
            if (blocked) {
                putString("device_limit_message", message.take(240))
                putInt("device_limit_cap", cap.coerceAtLeast(0))
                putInt("device_limit_used", used)
            } else {
                remove("device_limit_message").remove("device_limit_cap").remove("device_limit_used")
            }
        }.apply()
    }

    // ── Подписка ──────────────────────────────────────────────────

    fun saveExpiry(ctx: Context, expireAt: Long, usedBytes: Long = 0, totalBytes: Long = 0) {
        // The usage values default to 0 when only an expiry is given.
        p(ctx).edit().putLong("expire_at", expireAt)
            .putLong("used_bytes", usedBytes).putLong("total_bytes", totalBytes).apply()
        syncActiveExpiry(ctx, expireAt, usedBytes, totalBytes)
    }

    fun saveLastUpdateCheck(ctx: Context, ts: Long = System.currentTimeMillis()) {
        p(ctx).edit().putLong("last_update_check", ts).apply()
    }

    /**
     * Only each node's raw link is stored; nodes() parses the links again when they are read.
     */
    fun saveNodes(ctx: Context, nodes: List<VlessNode>) {
        val arr = JSONArray()
        nodes.forEach { arr.put(it.raw) }
        p(ctx).edit().putString("nodes", arr.toString()).apply()
        syncActiveNodes(ctx, nodes)
    }

    fun savePendingUpdate(ctx: Context, url: String) = p(ctx).edit().putString("pending_update", url).apply()
    fun savePreferFastest(ctx: Context, enabled: Boolean) = p(ctx).edit().putBoolean("prefer_fastest", enabled).apply()

    fun saveProfiles(ctx: Context, raw: String, json: String, domain: String, label: String) {
        p(ctx).edit()
            .putString("raw", raw).putString("json", json)
            .putString("domain", domain).putString("label", label)
            .apply()
        syncActiveProfile(ctx, raw, json, domain, label)
    }

    fun saveShowTrafficHome(ctx: Context, enabled: Boolean) = p(ctx).edit().putBoolean("show_traffic_home", enabled).apply()
    fun saveSub(ctx: Context, src: String) = p(ctx).edit().putString("sub", src).apply()
    /**
     * Keeps trimmed http or https links, drops repeats while keeping first-seen order, and stores
     * at most 6.
     */
    fun saveSubMirrors(ctx: Context, mirrors: List<String>) {
        val clean = mirrors.mapNotNull { it.trim().takeIf { u -> u.startsWith("http://") || u.startsWith("https://") } }
            .distinct()
            .take(6)
        p(ctx).edit().putString("sub_mirrors", JSONArray(clean).toString()).apply()
    }
    /** Сохраняет ссылку поддержки; пустое значение игнорируется. */
    fun saveSupportUrl(ctx: Context, url: String) {
        val clean = url.trim()
        if (clean.isBlank()) return
        p(ctx).edit().putString("support_url", clean).apply()
    }

    fun saveTlsFragment(ctx: Context, enabled: Boolean) = p(ctx).edit().putBoolean("tls_fragment", enabled).apply()

    fun saveWanted(ctx: Context, want: Boolean) = p(ctx).edit().putBoolean("wanted", want).apply()

    fun showTrafficHome(ctx: Context): Boolean = p(ctx).getBoolean("show_traffic_home", true)

    fun sub(ctx: Context): String = p(ctx).getString("sub", "") ?: ""

    /**
     * Applies the same scheme filter when reading, without removing repeats or capping the count.
     */
    fun subMirrors(ctx: Context): List<String> {
        val raw = p(ctx).getString("sub_mirrors", "") ?: ""
        if (raw.isBlank()) return emptyList()
        return runCatching {
            val arr = JSONArray(raw)
            List(arr.length()) { arr.optString(it) }
                .mapNotNull { it.trim().takeIf { u -> u.startsWith("http://") || u.startsWith("https://") } }
        }.getOrDefault(emptyList())
    }
    /**
     * Items that are not JSON objects parse as empty entries, and entries with both url and raw
     * blank are dropped. Text that is not valid JSON gives an empty list.
     */
    fun subscriptions(ctx: Context): List<SubscriptionEntry> {
        migrateIfNeeded(ctx)
        val raw = p(ctx).getString("subs", "[]") ?: ""
        val arr = runCatching { JSONArray(raw) }.getOrDefault(JSONArray())
        return List(arr.length()) { parseEntry(arr.optJSONObject(it) ?: JSONObject()) }
            .filter { it.url.isNotBlank() || it.raw.isNotBlank() }
    }

    /** Сохранённая ссылка поддержки или ссылка по умолчанию. */
    fun supportUrl(ctx: Context): String {
        val v = (p(ctx).getString("support_url", "") ?: "").trim()
        return if (v.isNotBlank()) v else "https://t.me/example_support_bot"
    }

    /**
     * All four syncActive* methods follow one pattern: with a blank active id or no matching entry
     * they do nothing; otherwise they replace the entry and rewrite the list without touching the
     * flat keys.
     */
    fun syncActiveAccount(ctx: Context, enabled: Boolean, blockReason: String) {
        migrateIfNeeded(ctx)
        // The return inside ifBlank leaves the whole function, not just the lambda.
        val activeId = activeSubId(ctx).ifBlank { return }
        val list = subscriptions(ctx).toMutableList()
        val idx = list.indexOfFirst { it.id == activeId }
        if (idx < 0) return
        list[idx] = list[idx].copy(accountEnabled = enabled, blockReason = blockReason)
        persistList(ctx, list, activeId)
    }

    fun syncActiveExpiry(ctx: Context, expireAt: Long, usedBytes: Long, totalBytes: Long) {
        migrateIfNeeded(ctx)
        val activeId = activeSubId(ctx).ifBlank { return }
        val list = subscriptions(ctx).toMutableList()
        val idx = list.indexOfFirst { it.id == activeId }
        if (idx < 0) return
        list[idx] = list[idx].copy(expireAt = expireAt, usedBytes = usedBytes, totalBytes = totalBytes)
        persistList(ctx, list, activeId)
    }

    /**
     * Only each node's raw link is kept in the entry.
     */
    fun syncActiveNodes(ctx: Context, nodes: List<VlessNode>) {
        migrateIfNeeded(ctx)
        val activeId = activeSubId(ctx).ifBlank { return }
        val list = subscriptions(ctx).toMutableList()
        val idx = list.indexOfFirst { it.id == activeId }
        if (idx < 0) return
        list[idx] = list[idx].copy(nodes = nodes.map { it.raw })
        persistList(ctx, list, activeId)
    }

    fun syncActiveProfile(ctx: Context, raw: String, json: String, domain: String, label: String) {
        migrateIfNeeded(ctx)
        val activeId = activeSubId(ctx).ifBlank { return }
        val list = subscriptions(ctx).toMutableList()
        val idx = list.indexOfFirst { it.id == activeId }
        if (idx < 0) return
        list[idx] = list[idx].copy(raw = raw, json = json, domain = domain, label = label)
        persistList(ctx, list, activeId)
    }

    /**
     * Until "tls_fragment_v3" is set, the first call forces fragmentation off and clears the
     * cached "json" so the config is rebuilt; later calls only read the flag.
     */
    fun tlsFragment(ctx: Context): Boolean {
        val sp = p(ctx)
        if (!sp.getBoolean("tls_fragment_v3", false)) {
            sp.edit()
                .putBoolean("tls_fragment", false)
                .putBoolean("tls_fragment_v2", true)
                .putBoolean("tls_fragment_v3", true)
                .putString("json", "")
                .apply()
        }
        return sp.getBoolean("tls_fragment", false)
    }

    fun totalBytes(ctx: Context): Long = p(ctx).getLong("total_bytes", 0)

    /**
     * The fixed origin is always added first, so this is never empty and is always that origin.
     */
    fun updateOrigin(ctx: Context): String = updateOrigins(ctx).first()

    /** Варианты origin в порядке приоритета. */
    fun updateOrigins(ctx: Context): List<String> {
        // Insertion order sets the priority: the fixed address, then the cabinet, then every
        // subscription URL, then the legacy "sub", then variants of the active domain, then the
        // listed host. The linked set drops repeats while keeping the first position; URLs are
        // reduced to their origin (scheme and authority) before adding.
        val primary = fixedOrigin(ctx)
        val out = linkedSetOf<String>()
        out.add(primary)
        AppUtils.originOf(cabinetUrl(ctx))?.let { out.add(it) }
        subscriptions(ctx).forEach { entry ->
            AppUtils.originOf(entry.url)?.let { out.add(it) }
        }
        AppUtils.originOf(sub(ctx))?.let { out.add(it) }
        // The domain is stored as "host:port", so the text before the first colon is the host;
        // loopback names are skipped.
        val host = domain(ctx).substringBefore(":").trim()
        if (host.isNotBlank() && host !in listOf("localhost", "127.0.0.1", "::1")) {
            out.add("http://$host")
            out.add("https://$host:8444")
            out.add("http://$host:8088")
            // Plain https on the default port is added only for named hosts, not for all-digit
            // addresses.
            if (!host.replace(".", "").all { it.isDigit() }) {
                out.add("https://$host")
            }
        }
        out.add("https://service.example")
        out.add("http://service.example")
        return out.toList()
    }

    fun upsertAndActivate(
        ctx: Context,
        url: String,
        nodes: List<VlessNode>,
        activated: VlessNode,
        expireAt: Long = 0,
        usedBytes: Long = 0,
        totalBytes: Long = 0
    ): SubscriptionEntry {
        migrateIfNeeded(ctx)
        val cleanUrl = url.trim()
        val list = subscriptions(ctx).toMutableList()
        // With no match the index is -1, so the getOrNull lookups below return null and fall back
        // to their defaults.
        val existingIdx = list.indexOfFirst { it.url.equals(cleanUrl, ignoreCase = true) || (cleanUrl.startsWith("vless://") && it.raw == cleanUrl) }
        // Usage comes from the arguments only when expireAt is positive. For example, an existing
        // entry holding expireAt 100 and usedBytes 5, updated with expireAt 0 and usedBytes 9,
        // keeps 100 and 5.
        val entry = SubscriptionEntry(
            id = if (existingIdx >= 0) list[existingIdx].id else UUID.randomUUID().toString(),
            url = cleanUrl,
            label = activated.name,
            nodes = nodes.map { it.raw },
            raw = activated.raw,
            json = SubParser.xrayJson(activated, bypassRu(ctx), tlsFragment(ctx)),
            domain = "${activated.host}:${activated.port}",
            expireAt = if (expireAt > 0) expireAt else list.getOrNull(existingIdx)?.expireAt ?: 0,
            usedBytes = if (expireAt > 0) usedBytes else list.getOrNull(existingIdx)?.usedBytes ?: 0,
            totalBytes = if (expireAt > 0) totalBytes else list.getOrNull(existingIdx)?.totalBytes ?: 0,
            accountEnabled = list.getOrNull(existingIdx)?.accountEnabled ?: true,
            blockReason = list.getOrNull(existingIdx)?.blockReason ?: ""
        )
        if (existingIdx >= 0) list[existingIdx] = entry else list.add(entry)
        persistList(ctx, list, entry.id)
        project(ctx, entry)
        return entry
    }

    fun usedBytes(ctx: Context): Long = p(ctx).getLong("used_bytes", 0)

    /**
     * clearAllSubscriptions resets this flag to false.
     */
    fun wanted(ctx: Context): Boolean = p(ctx).getBoolean("wanted", false)
}
