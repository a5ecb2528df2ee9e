/*
 * Holds one stored subscription (its nodes, raw and JSON payloads, expiry, traffic counters and
 * account state) and derives a name to show for it.
 */
package com.raldarex.vpn

import app.core.UrlFormat

data class SubscriptionEntry(
    val id: String,
    val url: String,
    val label: String = "",
    val nodes: List<String> = emptyList(),
    val raw: String = "",
    val json: String = "",
    val domain: String = "",
    val expireAt: Long = 0L,
    val usedBytes: Long = 0L,
    val totalBytes: Long = 0L,
    val accountEnabled: Boolean = true,
    val blockReason: String = ""
) {
    /** Человеческое имя подписки: запомненный label → имя ноды из raw → сокращённый URL → «Подписка». */
    fun displayName(): String {
        val saved = label.trim()
        if (saved.isNotEmpty()) return saved
        // Any exception from parsing raw becomes an empty name, so the URL fallback is tried next.
        val fromNode = runCatching { SubParser.parseVless(raw).name }.getOrDefault("")
        if (fromNode.isNotBlank()) return fromNode
        val trimmedUrl = url.trim()
        // A null from shorten falls through to the fixed default name.
        if (trimmedUrl.isNotBlank()) UrlFormat.shorten(trimmedUrl)?.let { return it }
        return "Подписка"
    }
}
