package com.raldarex.vpn

import android.content.Context
import android.net.Uri
import android.util.Base64
import app.core.VpnApiException
import app.support.AppUtils
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URI
import java.net.URLDecoder
import java.util.Locale

object SubParser {

    private fun cacheBust(url: String): String {
        val sep = if (url.indexOf('?') >= 0) '&' else '?'
        return url + sep + "_=" + System.currentTimeMillis()
    }

    private fun decodeB64(input: String): String {
        // All whitespace is removed first because Base64 subscription bodies are often wrapped
        // across lines. Text that is blank after stripping is returned untouched.
        val clean = input.replace("\\s".toRegex(), "")
        if (clean.isBlank()) return input
        for (flags in listOf(Base64.DEFAULT, Base64.URL_SAFE, Base64.NO_WRAP, Base64.URL_SAFE or Base64.NO_WRAP)) {
            val decoded = runCatching { String(Base64.decode(clean, flags), Charsets.UTF_8) }.getOrNull()
            if (decoded != null && decoded.isNotBlank() && decoded.contains("vless://")) return decoded
        }
        return input
    }

    /**
     * With a Context and no Host override, the request goes through NetUtil.withFallback, which
     * gets the 15 s and 20 s timeouts directly, so readResponse must not set them again. Otherwise
     * (no Context, or a DoH-rewritten IP URL with a Host header) a plain connection is opened and
     * readResponse sets the timeouts. Both branches disconnect in finally and ignore disconnect
     * errors.
     */
    private fun fetchOne(
        src: String,
        context: Context?,
        hostHeader: String? = null
    ): SubscriptionBundle {
        // Only the requested URL carries the cache-busting parameter; the untouched src is passed
        // on so readResponse derives the registration origin from it.
        val url = cacheBust(src)
        return if (context != null && hostHeader.isNullOrBlank()) {
            NetUtil.withFallback(context, url, 15000, 20000) { conn ->
                try {
                    readResponse(context, hostHeader, src, conn, setTimeouts = false)
                } finally {
                    runCatching { conn.disconnect() }
                }
            }
        } else {
            val conn = NetUtil.open(url, null)
            try {
                readResponse(context, hostHeader, src, conn, setTimeouts = true)
            } finally {
                runCatching { conn.disconnect() }
            }
        }
    }

    /**
     * Sets up and sends a GET, turns bad statuses into exceptions, then parses the body into a
     * bundle. Every request property must be set before responseCode is read, because that read
     * sends the request.
     */
    private fun readResponse(
        context: Context?,
        hostHeader: String?,
        src: String,
        conn: HttpURLConnection,
        setTimeouts: Boolean
    ): SubscriptionBundle {
        if (setTimeouts) {
            conn.connectTimeout = 15000
            conn.readTimeout = 20000
        }
        conn.useCaches = false
        conn.instanceFollowRedirects = true
        conn.requestMethod = "GET"
        conn.setRequestProperty("Cache-Control", "no-cache")
        conn.setRequestProperty("Pragma", "no-cache")
        conn.setRequestProperty("User-Agent", "RALDAREX-VPN/1.8.8")
        conn.setRequestProperty("Accept", "text/plain,*/*")
        // The device id header is sent only when a Context is available; without one, the
        // device-registration step below is skipped as well.
        if (context != null) conn.setRequestProperty("X-Device-Id", AppUtils.deviceId(context))
        // Host-заголовок при запросе по IP, полученному через DoH.
        if (!hostHeader.isNullOrBlank()) conn.setRequestProperty("Host", hostHeader)

        // Reading the status sends the request and follows redirects as configured above.
        val code = conn.responseCode
        // A 403 is always treated as a device-limit refusal. The body comes from errorStream, or
        // inputStream when that is null, and is parsed as JSON if possible. A blank or non-JSON
        // body still throws VpnApiException, with the default message, code "device_limit", ip
        // limit 0 and devices used -1.
        if (code == HttpURLConnection.HTTP_FORBIDDEN) {
            val errBody = runCatching {
                (conn.errorStream ?: conn.inputStream)?.let {
                    BufferedReader(InputStreamReader(it, Charsets.UTF_8)).use { reader -> reader.readText() }
                }.orEmpty()
            }.getOrDefault("")
            val j = runCatching { JSONObject(errBody.ifBlank { "{}" }) }.getOrNull()
            val msg = j?.optString("error").orEmpty().ifBlank { "Лимит устройств RALDAREX — отвяжите слот в кабинете" }
            val codeStr = (j?.optString("code").orEmpty().ifBlank { "device_limit" })
            throw VpnApiException(j?.optInt("ip_limit") ?: 0, j?.optInt("devices_used") ?: -1, msg, codeStr)
        }
        // Every other status outside 2xx becomes an IllegalArgumentException carrying the code,
        // which lets fetchWithMirrors move on to the next candidate.
        if (code !in 200..299) {
            throw IllegalArgumentException("Сервер подписки ответил HTTP $code")
        }

        val body = BufferedReader(InputStreamReader(conn.inputStream, Charsets.UTF_8)).use { it.readText() }
        // A missing subscription-userinfo header becomes an empty string, which parseUserInfo
        // turns into all zeros.
        val info = parseUserInfo(conn.getHeaderField("subscription-userinfo").orEmpty())
        val decoded = decodeB64(body)
        // decodeB64 returns its input when nothing decodes to links, so in that case blob is just
        // the raw body.
        val blob = if (decoded.contains("vless://")) decoded else body
        val nodes = parseLines(blob)
        // A 2xx reply without any parsable vless link counts as a failure, so a mirror returning
        // an HTML page is skipped instead of producing an empty bundle.
        if (nodes.isEmpty()) {
            throw IllegalArgumentException("В ответе сервера нет vless:// (получено ${body.length} байт)")
        }
        // Each successful fetch first clears the stored blocked flag, then registers the device
        // against the origin of src using the first node's uuid. Registration errors are swallowed
        // by runCatching; only an explicit limit-reached reply sets the flag again and throws.
        if (context != null) {
            Prefs.saveDeviceLimitBlocked(context, false)
            val origin = AppUtils.originOf(src)
            val uuid = nodes.firstOrNull()?.uuid.orEmpty()
            if (!origin.isNullOrBlank() && uuid.isNotBlank()) {
                val bind = runCatching { AppUtils.registerDevice(context, origin, uuid) }.getOrNull()
                if (bind != null && bind.isDeviceLimitReached()) {
                    Prefs.saveDeviceLimitBlocked(context, true, bind.error, bind.ipLimit, bind.devicesUsed)
                    throw VpnApiException(
                        bind.ipLimit,
                        bind.devicesUsed,
                        bind.error.ifBlank { "Лимит устройств исчерпан" },
                        bind.code.ifBlank { "device_limit" }
                    )
                }
            }
        }
        // Mirror, support and cabinet links are read from blob (the decoded text), because their
        // marker lines sit next to the vless links.
        return SubscriptionBundle(
            nodes,
            info.first,
            info.second,
            info.third,
            extractMirrors(blob),
            extractSupportUrl(blob),
            extractCabinetUrl(blob)
        )
    }

    /** Пробует src, затем сохранённые зеркала, затем DoH→IP. */
    private fun fetchWithMirrors(src: String, context: Context? = null): SubscriptionBundle {
        // Holds the error to rethrow when every candidate fails. Once it is a VpnApiException, it
        // is never replaced.
        var lastError: Exception? = null
        // Stored mirrors follow the source. Entries are trimmed, blanks are dropped and duplicates
        // removed keeping the first, so src is always tried first. Example: src "a" with stored
        // ["b", "a", " "] gives ["a", "b"].
        val forced = context?.let { Prefs.subMirrors(it) }.orEmpty()
        val pinned = (listOf(src.trim()) + forced.map { it.trim() })
            .filter { it.isNotBlank() }
            .distinct()

        for (candidate in pinned) {
            try {
                val bundle = fetchOne(candidate, context)
                // The new mirror list is the mirrors advertised in the reply plus the other pinned
                // candidates, deduplicated. src and blanks are removed before saving and
                // returning, so the source never lists itself as a mirror.
                val subMirrors = (bundle.mirrors + pinned.filter { it != src }).distinct()
                if (context != null) {
                    Prefs.saveSubMirrors(
                        context,
                        subMirrors.filter { it.isNotBlank() && it != src }
                    )
                }
                return bundle.copy(mirrors = subMirrors.filter { it.isNotBlank() && it != src })
            } catch (e: Exception) {
                // A device-limit refusal is the server's own answer; later failures don't replace it.
                if (lastError !is VpnApiException) lastError = e
            }
        }
        // Обход через DoH: подключаемся к IP, исходный host уходит в Host-заголовке.
        for (base in pinned) {
            // The DoH pass runs only after every direct attempt has failed. Each pinned URL is
            // resolved, and every rewritten IP URL is tried with the original host name in the
            // Host header.
            for (ipUrl in rewriteCandidatesViaDoH(base)) {
                try {
                    val bundle = fetchOne(ipUrl, context, hostOf(base))
                    // In this pass the merged list is saved and returned without the blank and src
                    // filter used in the direct pass.
                    val merged = (bundle.mirrors + pinned.filter { it != src }).distinct()
                    if (context != null) Prefs.saveSubMirrors(context, merged)
                    return bundle.copy(mirrors = merged)
                } catch (e: Exception) {
                    if (lastError !is VpnApiException) lastError = e
                }
            }
        }
        // Rethrows the kept error, so a device-limit refusal wins over later network failures. The
        // generic IllegalStateException is thrown only when no attempt ran at all.
        throw lastError ?: IllegalStateException("Подписка недоступна")
    }

    /**
     * Returns null for an unparsable URL or a missing or blank host. fetchOne then gets no Host
     * override and takes the withFallback branch when a Context exists.
     */
    private fun hostOf(url: String): String? =
        runCatching { URI(url).host?.takeIf { it.isNotBlank() } }.getOrNull()

    /**
     * Скачать нод (+ `#raldarex-sub-mirror` для следующих обновлений).
     */
    fun load(src: String, context: Context? = null): SubscriptionBundle {
        // Input is routed three ways: a literal vless link, pasted non-URL text, or an http(s)
        // URL. Only the URL path touches the network or registers the device.
        val trimmed = src.trim()
        if (trimmed.startsWith("vless://")) {
            // parseLines handles several links at once. If none parses, parseVless is called on
            // the first line directly, so its specific error reaches the caller instead of an
            // empty bundle.
            return SubscriptionBundle(parseLines(trimmed).ifEmpty { listOf(parseVless(trimmed.lineSequence().first())) })
        }
        // Pasted text may be Base64 or plain. Unlike the fetched path, an empty node list here is
        // returned without error, and no usage figures are filled in.
        if (!(trimmed.startsWith("http://") || trimmed.startsWith("https://"))) {
            val decoded = decodeB64(trimmed)
            val blob = if (decoded.contains("vless://")) decoded else trimmed
            return SubscriptionBundle(
                parseLines(blob),
                mirrors = extractMirrors(blob),
                supportUrl = extractSupportUrl(blob),
                cabinetUrl = extractCabinetUrl(blob)
            )
        }
        return fetchWithMirrors(trimmed, context)
    }

    /** Только ноды. */
    fun parseAll(src: String): List<VlessNode> = load(src).nodes

    /**
     * Splits the header on ';' and each part on the first '='. Unknown keys are ignored,
     * non-numeric values count as 0, and a repeated key keeps its last value. Example: "upload=10;
     * download=20; total=100; expire=5" gives Triple(5, 30, 100).
     */
    fun parseUserInfo(header: String): Triple<Long, Long, Long> {
        var expire = 0L
        var download = 0L
        var upload = 0L
        var total = 0L
        header.split(";").forEach { part ->
            val kv = part.trim().split("=", limit = 2)
            if (kv.size == 2) {
                val n = kv[1].trim().toLongOrNull() ?: 0L
                when (kv[0].trim()) {
                    "expire" -> expire = n
                    "download" -> download = n
                    "upload" -> upload = n
                    "total" -> total = n
                }
            }
        }
        return Triple(expire, upload + download, total)
    }

    /**
     * The prefix check ignores case. Android Uri parsing is tried first; when it yields no
     * userInfo or host, a regex fallback takes over. A missing port (Uri reports -1) defaults to
     * 443.
     */
    fun parseVless(uri: String): VlessNode {
        val line = uri.trim()
        if (!line.startsWith("vless://", true)) throw IllegalArgumentException("Нужен vless://")
        val parsed = Uri.parse(line)
        var uuid = parsed.userInfo.orEmpty()
        var host = parsed.host.orEmpty()
        var port = if (parsed.port > 0) parsed.port else 443
        if (uuid.isBlank() || host.isBlank()) {
            val m = Regex("(?i)^vless://([^@/?#]+)@(\\[[0-9A-Fa-f:]+\\]|[0-9A-Za-z.-]+):(\\d+)").find(line)
                ?: throw IllegalArgumentException("Битая ссылка")
            uuid = m.groupValues[1]
            host = m.groupValues[2].trim('[', ']')
            port = m.groupValues[3].toIntOrNull() ?: 443
        }
        // The fragment becomes the display name after URL-decoding; if decoding fails, the raw
        // fragment is kept, and a blank fragment falls back to the host.
        val name = parsed.fragment.orEmpty().let { frag ->
            if (frag.isBlank()) host else runCatching { URLDecoder.decode(frag, "UTF-8") }.getOrDefault(frag)
        }
        if (uuid.isBlank() || host.isBlank()) throw IllegalArgumentException("Битая ссылка")

        // Missing security defaults to reality and missing type to tcp. Both are lower-cased with
        // Locale.ROOT so device locale cannot change the comparisons below.
        val security = queryParam(parsed, line, "security", "reality").lowercase(Locale.ROOT)
        val network = queryParam(parsed, line, "type", "tcp").lowercase(Locale.ROOT)
        val pbk = queryParam(parsed, line, "pbk")
        // Because security defaults to reality, a link with neither a security parameter nor pbk
        // is rejected here.
        if (security == "reality" && pbk.isBlank()) {
            throw IllegalArgumentException("В ключе нет REALITY public key (pbk)")
        }

        // Missing parameters fall back as follows: sni to the host, fp to "safari", path to "/".
        // hostHeader uses the host parameter, then sni, then the host.
        return VlessNode(
            name = name,
            uuid = uuid,
            host = host,
            port = port,
            sni = queryParam(parsed, line, "sni", host),
            pbk = pbk,
            sid = queryParam(parsed, line, "sid"),
            flow = queryParam(parsed, line, "flow"),
            fp = queryParam(parsed, line, "fp", "safari"),
            raw = line,
            network = network,
            security = security,
            path = queryParam(parsed, line, "path", "/"),
            hostHeader = queryParam(parsed, line, "host", queryParam(parsed, line, "sni", host))
        )
    }

    /**
     * Exact-name lookup through Uri comes first. If it returns null, the raw text between the
     * first '?' and '#' is scanned, split on '&', and the key matched ignoring case, so "SNI=a"
     * still answers "sni". A key present with an empty value yields "", not the default.
     */
    private fun queryParam(uri: Uri, raw: String, key: String, default: String = ""): String =
        uri.getQueryParameter(key) ?: raw.substringAfter('?', "")
            .substringBefore('#')
            .split('&')
            .firstOrNull { it.substringBefore('=').equals(key, ignoreCase = true) }
            ?.substringAfter('=', "")
            ?.let { Uri.decode(it) }
            ?: default

    /**
     * Builds a minimal config for testing a node: no inbounds, logging off, the VLESS outbound
     * plus a freedom outbound, and one rule sending all tcp and udp to the proxy. Fragmentation is
     * always off. flow is included only when non-blank.
     */
    @Throws(JSONException::class)
    fun probeJson(node: VlessNode): String {
        val user = JSONObject().put("id", node.uuid).put("encryption", "none").apply {
            if (node.flow.isNotBlank()) put("flow", node.flow)
        }
        val vnext = JSONObject().put("address", node.host).put("port", node.port).put("users", JSONArray().put(user))
        val stream = buildStream(node, fragment = false)
        return JSONObject()
            .put("log", JSONObject().put("loglevel", "none"))
            .put("inbounds", JSONArray())
            .put(
                "outbounds",
                JSONArray()
                    .put(
                        JSONObject().put("protocol", "vless").put("tag", "proxy")
                            .put("settings", JSONObject().put("vnext", JSONArray().put(vnext)))
                            .put("streamSettings", stream)
                    )
                    .put(JSONObject().put("protocol", "freedom").put("tag", "direct"))
            )
            .put(
                "routing",
                JSONObject()
                    .put("domainStrategy", "AsIs")
                    .put(
                        "rules",
                        JSONArray().put(
                            JSONObject().put("type", "field").put("network", "tcp,udp").put("outboundTag", "proxy")
                        )
                    )
            )
            .toString()
    }

    /**
     * The return inside runCatching exits the function with the rebuilt probe config on success.
     * Any exception while parsing the raw link falls through to trimming the full config instead.
     */
    fun probeJsonFromConfig(fullJson: String, rawFallback: String = ""): String {
        if (rawFallback.isNotBlank()) {
            runCatching { return probeJsonFromRaw(rawFallback) }
        }
        return stripHeavy(fullJson)
    }

    @Throws(JSONException::class)
    fun probeJsonFromRaw(raw: String): String = probeJson(parseVless(raw))

    /**
     * Keeps the outbounds of an existing config but replaces inbounds with an empty array,
     * silences logging, and drops routing, dns, stats and policy. Throws JSONException when
     * fullJson is not a JSON object.
     */
    private fun stripHeavy(fullJson: String): String {
        val root = JSONObject(fullJson)
        root.put("inbounds", JSONArray())
        root.put("log", JSONObject().put("loglevel", "none"))
        root.remove("routing")
        root.remove("dns")
        root.remove("stats")
        root.remove("policy")
        return root.toString()
    }

    /** Полный конфиг xray для TUN-режима. */
    fun xrayJson(node: VlessNode, geoRu: Boolean = true, fragment: Boolean = false): String {
        // The user and vnext objects have the same shape as in probeJson; flow is added only when
        // set.
        val user = JSONObject().put("id", node.uuid).put("encryption", "none").apply {
            if (node.flow.isNotBlank()) put("flow", node.flow)
        }
        val vnext = JSONObject().put("address", node.host).put("port", node.port).put("users", JSONArray().put(user))
        // The fragment flag is passed through, but buildStream applies it only to tls nodes.
        val stream = buildStream(node, fragment = fragment)
        val proxy = JSONObject().put("protocol", "vless").put("settings", JSONObject().put("vnext", JSONArray().put(vnext)))
            .put("streamSettings", stream).put("tag", "proxy")

        val ruDnsServers = JSONArray().put("77.88.8.8").put("77.88.8.1")
        // The TUN inbound's DNS list depends on geoRu; the dns block below is built separately.
        val tunDns = if (geoRu) ruDnsServers else JSONArray().put("1.1.1.1").put("8.8.8.8")
        // Явный gateway с маской /32.
        val tun = JSONObject().put("tag", "tun-in").put("protocol", "tun").put("port", 0)
            .put("settings", JSONObject()
                .put("name", "raldarex-tun").put("mtu", 1400)
                .put("gateway", JSONArray().put("10.10.0.1/32"))
                .put("dns", tunDns)
                .put("userLevel", 0))
            .put("sniffing", JSONObject().put("enabled", true).put("routeOnly", true)
                .put("destOverride", JSONArray().put("http").put("tls").put("quic")))

        // The direct outbound resolves to IPv4 only, matching queryStrategy UseIPv4 in the dns
        // block and the sockopt domainStrategy set in buildStream.
        val freedomSettings = JSONObject().put("domainStrategy", "UseIPv4")
        val direct = JSONObject().put("protocol", "freedom").put("tag", "direct").put("settings", freedomSettings)
        val block = JSONObject().put("protocol", "blackhole").put("tag", "block")

        // With geoRu, two servers limited to ruDomains come first. skipFallback keeps them from
        // being used for names outside that list. The general servers and localhost follow in
        // every mode.
        val dnsServers = JSONArray()
        if (geoRu) {
            dnsServers.put(JSONObject().put("address", "77.88.8.8").put("domains", ruDomains()).put("skipFallback", true))
            dnsServers.put(JSONObject().put("address", "77.88.8.1").put("domains", ruDomains()).put("skipFallback", true))
        }
        dnsServers.put("1.1.1.1").put("8.8.8.8").put("localhost")

        // xray checks rules in order and uses the first match. Private, loopback and link-local
        // ranges from the TUN go direct first. The final catch-all to proxy must stay last, or it
        // would hide every direct rule.
        val rules = JSONArray()
        rules.put(JSONObject().put("type", "field").put("inboundTag", JSONArray().put("tun-in"))
            .put("ip", JSONArray()
                .put("0.0.0.0/8").put("10.0.0.0/8").put("127.0.0.0/8").put("169.254.0.0/16")
                .put("172.16.0.0/12").put("192.168.0.0/16").put("fc00::/7").put("fe80::/10"))
            .put("outboundTag", "direct"))
        // With geoRu, the DNS server addresses, the listed domains and geoip:ru go direct.
        // IPIfNonMatch makes names that match no domain rule get resolved and checked against
        // these ip rules; without geoRu routing stays AsIs.
        if (geoRu) {
            rules.put(JSONObject().put("type", "field").put("ip", JSONArray().put("77.88.8.8").put("77.88.8.1")).put("outboundTag", "direct"))
            rules.put(JSONObject().put("type", "field").put("inboundTag", JSONArray().put("tun-in")).put("domain", ruDomains()).put("outboundTag", "direct"))
            rules.put(JSONObject().put("type", "field").put("inboundTag", JSONArray().put("tun-in")).put("ip", JSONArray().put("geoip:ru")).put("outboundTag", "direct"))
        }
        rules.put(JSONObject().put("type", "field").put("inboundTag", JSONArray().put("tun-in")).put("outboundTag", "proxy"))

        // policy.system.statsOutbound* — для xray StatsService (outbound>>>proxy>>>traffic).
        return JSONObject()
            .put("log", JSONObject().put("loglevel", "warning"))
            .put("dns", JSONObject().put("servers", dnsServers).put("queryStrategy", "UseIPv4"))
            .put("inbounds", JSONArray().put(tun))
            .put("outbounds", JSONArray().put(proxy).put(direct).put(block))
            .put("routing", JSONObject().put("domainStrategy", if (geoRu) "IPIfNonMatch" else "AsIs").put("rules", rules))
            .put("stats", JSONObject())
            .put("policy", JSONObject().put(
                "system",
                JSONObject().put("statsOutboundUplink", true).put("statsOutboundDownlink", true)
            ))
            .toString()
    }

    /**
     * Builds a new JSONArray on every call, so each DNS server and rule gets its own instance.
     * "regexp:" entries match names ending in the escaped suffix, and "domain:" entries match the
     * domain and its subdomains.
     */
    private fun ruDomains(): JSONArray = JSONArray()
        .put("regexp:.*\\.ru\$").put("regexp:.*\\.su\$").put("regexp:.*\\.xn--p1ai\$")
        .put("domain:yandex.ru").put("domain:yandex.com").put("domain:yandex.net")
        .put("domain:yandex.cloud").put("domain:yandexcloud.net").put("domain:ya.ru")
        .put("domain:yango.com").put("domain:yandex.by").put("domain:yandex.kz").put("domain:yandex.uz")
        .put("domain:yandex.eu").put("domain:yandex.com.tr").put("domain:yandex-team.ru")
        .put("domain:yastatic.net").put("domain:yastatic-net.ru").put("domain:yandex-bank.net")
        .put("domain:yndx.net").put("domain:naydex.net").put("domain:turbopages.org")
        .put("domain:auto.ru").put("domain:kinopoisk.ru").put("domain:dzen.ru").put("domain:zen.yandex.ru")
        .put("domain:market.yandex.ru").put("domain:delivery.yandex.ru").put("domain:lavka.yandex.ru")
        .put("domain:eda.yandex.ru").put("domain:taxi.yandex.ru").put("domain:passport.yandex.ru")
        .put("domain:pay.yandex.ru").put("domain:trust.yandex.ru").put("domain:suggest.yandex.ru")
        .put("domain:clck.yandex.ru").put("domain:yandexadexchange.net").put("domain:mc.yandex.ru")
        .put("domain:mc.yandex.com")
        .put("regexp:.*\\.yandex\\.ru\$").put("regexp:.*\\.yandex\\.net\$")
        .put("regexp:.*\\.yandex\\.com\$").put("regexp:.*\\.ya\\.ru\$")
        .put("regexp:.*\\.yango\\.com\$").put("regexp:.*\\.yastatic\\.net\$")
        .put("regexp:.*\\.yandexcloud\\.net\$").put("regexp:.*\\.yndx\\.net\$")
        .put("regexp:.*\\.dzen\\.ru\$").put("regexp:.*\\.auto\\.ru\$")
        .put("domain:ozon.ru").put("domain:o3.ru").put("domain:ozon.tech")
        .put("domain:ozonusercontent.com").put("regexp:.*\\.ozon\\.ru\$").put("regexp:.*\\.o3\\.ru\$")
        .put("domain:wildberries.ru").put("domain:wb.ru").put("regexp:.*\\.wildberries\\.ru\$")
        .put("regexp:.*\\.wb\\.ru\$")
        .put("domain:avito.ru").put("regexp:.*\\.avito\\.ru\$")
        .put("domain:vk.com").put("domain:vk.ru").put("domain:vk.me")
        .put("regexp:.*\\.vk\\.com\$").put("regexp:.*\\.vk\\.ru\$")
        .put("domain:sberbank.ru").put("domain:sber.ru").put("regexp:.*\\.sberbank\\.ru\$")
        .put("regexp:.*\\.sber\\.ru\$")
        .put("domain:mail.ru").put("domain:bk.ru").put("domain:list.ru").put("domain:inbox.ru")
        .put("regexp:.*\\.mail\\.ru\$")
        .put("domain:gosuslugi.ru").put("regexp:.*\\.gosuslugi\\.ru\$").put("domain:mos.ru")
        .put("regexp:.*\\.mos\\.ru\$")

    /** Резолвит host через DoH (Yandex/Cloudflare/Google) в IPv4, по очереди до первого успеха. */
    private fun resolveDoH(host: String): String? {
        // Порядок: Яндекс => Cloudflare => Google.
        val endpoints = listOf(
            "https://common.dot.dns.yandex.net/dns-query?name=$host&type=A",
            "https://cloudflare-dns.com/dns-query?name=$host&type=A",
            "https://dns.google/resolve?name=$host&type=A"
        )
        // Endpoints are tried in order. Each attempt is wrapped in runCatching, so a connection
        // error, a non-2xx status (require throws), or unparsable JSON moves on to the next.
        for (endpoint in endpoints) {
            val ip = runCatching {
                val conn = NetUtil.open(endpoint, null)
                try {
                    // Short timeouts keep the fallback pass fast, since it can run once per pinned
                    // candidate.
                    conn.connectTimeout = 4_000
                    conn.readTimeout = 5_000
                    conn.setRequestProperty("Accept", "application/dns-json")
                    conn.setRequestProperty("User-Agent", "RALDAREX-VPN/1.8.8")
                    val code = conn.responseCode
                    require(code in 200..299)
                    val body = conn.inputStream.use { it.bufferedReader().readText() }
                    val answers = JSONObject(body).optJSONArray("Answer")
                    var found: String? = null
                    if (answers != null) {
                        for (i in 0 until answers.length()) {
                            val a = answers.optJSONObject(i) ?: continue
                            if (a.optInt("type") == 1) {
                                val data = a.optString("data").trim()
                                // The pattern checks only the shape, not that each octet is at
                                // most 255.
                                if (data.matches(Regex("\\d{1,3}(?:\\.\\d{1,3}){3}"))) { found = data; break }
                            }
                        }
                    }
                    found
                } finally {
                    runCatching { conn.disconnect() }
                }
            }.getOrNull()
            // Returns the first non-blank address; if every endpoint fails or has no A record, the
            // result is null.
            if (!ip.isNullOrBlank()) return ip
        }
        return null
    }

    /**
     * Кандидаты URL, в которых host заменён на IPv4 из DoH;
     * исходный host передаётся в заголовке Host.
     */
    private fun rewriteCandidatesViaDoH(base: String): List<String> {
        // Returns an empty list when the URL does not parse, has no host, already uses an IPv4
        // host, has no raw path, or when DoH finds no address.
        val uri = runCatching { URI(base) }.getOrNull() ?: return emptyList()
        val host = uri.host ?: return emptyList()
        if (host.matches(Regex("\\d{1,3}(?:\\.\\d{1,3}){3}"))) return emptyList() // host уже IP
        val ip = resolveDoH(host) ?: return emptyList()
        val path = uri.rawPath ?: return emptyList()
        // The raw (still encoded) path and query are reused, so the rewritten URL asks for the
        // same resource.
        val query = uri.rawQuery?.let { "?$it" } ?: ""
        // An https source is never downgraded to plain http.
        val secure = uri.scheme.equals("https", ignoreCase = true)
        // Для путей с `/sub/` или `/app/` пробуем несколько портов.
        if (path.contains("/sub/") || path.contains("/app/")) {
            return listOf(
                "http://$ip$path$query",          // порт по умолчанию 80
                "https://$ip:8444$path$query",
                "http://$ip:8088$path$query"
            ).filter { !secure || it.startsWith("https://") }
        }
        // Other paths keep the source scheme and any explicit port; when the URL has no port (-1),
        // none is written.
        val portSuffix = if (uri.port > 0) ":${uri.port}" else ""
        return listOf("${if (secure) "https" else "http"}://$ip$portSuffix$path$query")
    }

    /** Разбирает vless-ссылку и строит из неё конфиг xray. */
    fun buildConfig(raw: String, geoRu: Boolean = true, fragment: Boolean = false): String =
        xrayJson(parseVless(raw), geoRu = geoRu, fragment = fragment)

    /**
     * Builds the streamSettings object shared by probeJson and xrayJson. A blank network becomes
     * tcp and a blank security becomes reality. Security settings are added only for reality or
     * tls (case-insensitive). serverName falls back to the host and fingerprint to "chrome".
     */
    @Throws(JSONException::class)
    fun buildStream(node: VlessNode, fragment: Boolean = false): JSONObject {
        val stream = JSONObject().put("network", node.network.ifBlank { "tcp" })
            .put("security", node.security.ifBlank { "reality" })
        if (node.security.equals("reality", true)) {
            stream.put(
                "realitySettings",
                JSONObject().put("serverName", node.sni.ifBlank { node.host })
                    .put("fingerprint", node.fp.ifBlank { "chrome" })
                    .put("publicKey", node.pbk).put("shortId", node.sid).put("spiderX", "/")
            )
        } else if (node.security.equals("tls", true)) {
            // tls always forbids insecure certificates and offers the ALPN list h2, then http/1.1.
            stream.put(
                "tlsSettings",
                JSONObject().put("serverName", node.sni.ifBlank { node.host })
                    .put("fingerprint", node.fp.ifBlank { "chrome" })
                    .put("allowInsecure", false)
                    .put("alpn", JSONArray().put("h2").put("http/1.1"))
            )
        }

        // xhttp settings are added only for the xhttp network. The path defaults to "/raldarex"
        // and mode is auto. host uses hostHeader, then sni, then the node host, and is omitted if
        // all three are blank.
        if (node.network.equals("xhttp", ignoreCase = true)) {
            val xhttp = JSONObject()
                .put("path", node.path.ifBlank { "/raldarex" })
                .put("mode", "auto")
            node.hostHeader.ifBlank { node.sni.ifBlank { node.host } }.takeIf { it.isNotBlank() }?.let {
                xhttp.put("host", it)
            }
            stream.put("xhttpSettings", xhttp)
        }

        // Socket options are attached to every stream whatever the security or network.
        val sockopt = JSONObject()
            .put("domainStrategy", "UseIPv4")
            .put("tcpNoDelay", true)
            .put("tcpKeepAliveInterval", 30)
        // Fragmentation needs both the caller's flag and tls security; reality nodes are never
        // fragmented. It splits the TLS ClientHello using the given length and interval ranges.
        if (fragment && node.security.lowercase() == "tls") {
            sockopt.put(
                "fragment",
                JSONObject()
                    .put("packets", "tlshello")
                    .put("length", "50-120")
                    .put("interval", "10-20")
            )
        }
        stream.put("sockopt", sockopt)
        return stream
    }

    /** Ссылка на кабинет из строки `#raldarex-cabinet:`. */
    fun extractCabinetUrl(blob: String): String {
        for (line in blob.lineSequence()) {
            val t = line.trim()
            if (!t.startsWith("#raldarex-cabinet:", true)) continue
            val url = t.substringAfter(':', t).trim()
            if ((url.startsWith("http://") || url.startsWith("https://")) &&
                url.contains("cabinet", true)
            ) return url
        }
        return ""
    }

    /** `#raldarex-sub-mirror: URL` — полный URL зеркала подписки. */
    fun extractMirrors(blob: String): List<String> {
        // The insertion-ordered set keeps mirrors in first-seen order and drops repeats. Marker
        // lines whose value is not http(s) are ignored.
        val urls = LinkedHashSet<String>()
        blob.lineSequence().forEach { line ->
            val t = line.trim()
            if (!t.startsWith("#raldarex-sub-mirror:", true)) return@forEach
            val url = t.substringAfter(':', t).trim()
            if (url.startsWith("http://") || url.startsWith("https://")) urls.add(url)
        }
        return urls.toList()
    }

    /** `#support-url:` — ссылка поддержки (http://, https:// или tg://). */
    fun extractSupportUrl(blob: String): String {
        // Returns the first marker value with an http, https or tg scheme; later marker lines are
        // not read, and "" means none was found.
        blob.lineSequence().forEach { line ->
            val t = line.trim()
            if (!t.startsWith("#support-url:", true)) return@forEach
            val url = t.substringAfter(':', t).trim()
            if (url.startsWith("http://") || url.startsWith("https://") || url.startsWith("tg://")) return url
        }
        return ""
    }

    private fun parseLines(blob: String): List<VlessNode> {
        val normalized = LinkedHashSet<String>()
        val perLine = blob.lineSequence().map { it.trim() }.filter { it.startsWith("vless://", true) }
        for (line in perLine) normalized.add(line)
        // A match ends at whitespace, angle brackets or quotes. Trailing ',', ';', ')' and ']' are
        // then trimmed off, so links embedded in JSON or HTML still parse.
        for (match in Regex("(?i)vless://[^\\s<>\"']+").findAll(blob)) {
            normalized.add(match.value.trim().trim(',', ';', ')', ']'))
        }
        return normalized.mapNotNull { runCatching { parseVless(it) }.getOrNull() }
            .distinctBy { "${it.uuid}@${it.host}:${it.port}|${it.sni}|${it.pbk}" }
    }
}
