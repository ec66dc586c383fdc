package eu.welbevan.wettercam.data

import java.net.URI

/**
 * Origin derivation and normalization (scheme + host + port, including default ports and lowercase) in
 * exactly one place — [von].
 */
object Ursprung {

    /**
     * Normalizes [adresse] to its canonical origin string (`scheme://host:port`) — no wildcards, no subdomains.
     * Without a parsable scheme and host the trimmed, lowercased input is returned.
     */
    fun von(adresse: String): String {
        // URI throws on unparsable input. The trimmed, lowercased text is then used as the origin.
        val uri = runCatching { URI(adresse.trim()) }.getOrNull() ?: return adresse.trim().lowercase()
        val scheme = uri.scheme?.lowercase() ?: return adresse.trim().lowercase()
        val host = uri.host?.lowercase() ?: return adresse.trim().lowercase()
        val port = when {
            uri.port != -1 -> uri.port
            scheme == "https" -> 443
            scheme == "http" -> 80
            else -> -1
        }
        return "$scheme://$host:$port"
    }
}
