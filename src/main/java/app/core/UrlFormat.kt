package app.core

import java.net.URI

object UrlFormat {

    /**
     * Short display form of a subscription URL: host plus the start of the path, e.g.
     * "sub.example.com/sub/3f9a1c…". Null when the text has no host.
     */
    @JvmStatic
    fun shorten(url: String): String? {
        val uri = runCatching { URI(url.trim()) }.getOrNull() ?: return null
        val host = uri.host?.takeIf { it.isNotBlank() } ?: return null
        val path = uri.rawPath.orEmpty().trimEnd('/')
        return host + if (path.length > 16) path.take(16) + "…" else path
    }
}
