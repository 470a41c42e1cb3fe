/*
 * Brings picture addresses into one comparable text form and labels them by their host.
 */
package galvinix.app.covers

import java.net.URI
import java.util.Locale

/** The picture addresses the program fetches: absolute http(s) addresses, told in one form. */
object CoverUrl {
    private const val MAX_LENGTH = 2000

    /** [url] trimmed, its scheme and host in lower case and without fragment; null unless it is an http(s) address with a host and no user part. */
    fun normalize(url: String): String? {
        // Input that is blank once trimmed, or longer than 2000 characters, is refused before
        // parsing.
        val text = url.trim().takeIf { it.length in 1..MAX_LENGTH } ?: return null
        val uri = runCatching { URI(text) }.getOrNull() ?: return null
        val scheme = uri.scheme?.lowercase(Locale.ROOT)?.takeIf { it == "http" || it == "https" } ?: return null
        val host = uri.host?.lowercase(Locale.ROOT)?.takeIf(String::isNotEmpty) ?: return null
        // An address with a user-info part is refused outright.
        if (uri.rawUserInfo != null) return null
        val port = if (uri.port == -1) "" else ":${uri.port}"
        return "$scheme://$host$port${uri.rawPath.orEmpty()}${uri.rawQuery?.let { "?$it" }.orEmpty()}"
    }

    /** The host of [url] without "www.", as the label of a picture from there. */
    fun source(url: String): String? =
        runCatching { URI(url.trim()).host }.getOrNull()?.lowercase(Locale.ROOT)?.removePrefix("www.")?.takeIf(String::isNotEmpty)
}
