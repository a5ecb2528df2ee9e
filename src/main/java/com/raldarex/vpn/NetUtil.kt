package com.raldarex.vpn

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import java.net.HttpURLConnection
import java.net.URL

/** HTTP с привязкой к сети под VPN + fallback. */
object NetUtil {

    fun open(url: String, network: Network?): HttpURLConnection {
        val u = URL(url)
        // With a network, the socket is bound to it and bypasses the VPN route; with null the
        // process default is used, which under an active VPN is the tunnel.
        val c = (if (network != null) network.openConnection(u) else u.openConnection()) as HttpURLConnection
        // Each attempt must hit the network itself so a failure on one network is not masked by a
        // stored response.
        c.useCaches = false
        c.defaultUseCaches = false
        return c
    }

    /** Предпочесть underlying-сеть, иначе default-сеть. */
    fun openPreferDirect(context: Context, url: String): HttpURLConnection =
        open(url, underlyingNetwork(context))

    /**
     * Лучшая сеть вне VPN (без TRANSPORT_VPN) с INTERNET, приоритет Wi-Fi > Ethernet > cellular;
     * при равном транспорте выше сеть с VALIDATED. Null без активного VPN или если найти нельзя.
     */
    fun underlyingNetwork(context: Context): Network? = try {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Без активного VPN отдельная сеть не нужна — вызывающий использует default-сеть.
        if (!vpnActive(context)) null else cm.allNetworks
            .mapNotNull { net ->
                val caps = cm.getNetworkCapabilities(net) ?: return@mapNotNull null
                if (!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) null
                else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) null
                else {
                    val rank = when {
                        caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> 3
                        caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> 2
                        caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> 1
                        else -> 0
                    }
                    // Score is rank*10 plus 1 if VALIDATED: validated Wi-Fi 31, unvalidated Wi-Fi
                    // 30, validated Ethernet 21, so transport always outranks validation.
                    if (rank == 0) null else net to (rank * 10 + if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) 1 else 0)
                }
            }.maxByOrNull { it.second }?.first
    } catch (e: Exception) { null }

    /** Активна ли сейчас VPN-сеть (NetworkCapabilities TRANSPORT_VPN на активной сети). */
    fun vpnActive(context: Context): Boolean = try {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val active = cm.activeNetwork ?: return false
        cm.getNetworkCapabilities(active)?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
    } catch (e: Exception) { false }

    /**
     * Попытки по порядку [underlying, default]; при ошибке соединение закрывается и пробуется
     * следующая сеть. Если попыток несколько, у первой таймауты ограничены 6/8 с.
     */
    fun <T> withFallback(context: Context, url: String, connectTimeout: Int = 15000, readTimeout: Int = 20000, block: (HttpURLConnection) -> T): T {
        val underlying = if (vpnActive(context)) underlyingNetwork(context) else null
        // Insertion order sets the attempt order: underlying first, then null for the default
        // network, which is always present.
        val candidates = linkedSetOf<Network?>().apply {
            if (underlying != null) add(underlying)
            add(null)                       // default-сеть как fallback
        }
        val useLimited = candidates.size > 1  // ограниченные таймауты только при запасной сети
        var lastErr: Exception? = null
        // The block may run up to twice, once per network, so it must tolerate being retried after
        // a partial failure.
        for (net in candidates) {
            val c = open(url, net)
            val cappedFirst = useLimited && net === candidates.first()
            try {
                // With the 15000/20000 defaults the first attempt gets 6000/8000 ms; the
                // default-network attempt keeps the full values.
                c.connectTimeout = if (cappedFirst) minOf(connectTimeout, 6000) else connectTimeout
                c.readTimeout = if (cappedFirst) minOf(readTimeout, 8000) else readTimeout
                return block(c)
            } catch (e: Exception) {
                // A failing disconnect is ignored so lastErr keeps the block's own error.
                runCatching { c.disconnect() }
                lastErr = e
            }
        }
        throw lastErr ?: IllegalStateException("Нет сети")
    }
}
