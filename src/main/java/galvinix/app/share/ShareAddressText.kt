/*
 * Turns typed text into a ShareAddress with no fingerprint or token, and returns null instead of
 * throwing on anything it cannot read.
 */
package galvinix.app.share

/** Reads an address typed by hand, as the sharer shows it: `host:port` or `[v6]:port`. */
object ShareAddressText {
    /**
     * Null when [text] is no address. Spaces around it, an `http://` or `https://` in front and a
     * `/` behind are dropped; the port is required and lies in 1..65535.
     */
    fun parse(text: String): ShareAddress? {
        val bare = text.trim()
            .let { t -> PREFIXES.firstOrNull { t.startsWith(it, ignoreCase = true) }?.let { t.substring(it.length) } ?: t }
            .removeSuffix("/")
        val (host, port) = if (bare.startsWith("[")) {
            // "[fe80::1]:47823": the host is inside the brackets, the port after them.
            val close = bare.indexOf(']').takeIf { it > 0 } ?: return null
            // A closing bracket that no colon follows, as in "[::1]", leaves no port.
            if (bare.getOrNull(close + 1) != ':') return null
            bare.substring(1, close) to bare.substring(close + 2)
        } else {
            // One colon only: a bare IPv6 address cannot say where its port starts.
            if (bare.count { it == ':' } != 1) return null
            bare.substringBefore(':') to bare.substringAfter(':')
        }
        if (host.isEmpty() || host.any { it.isWhitespace() || it in "/[]@" }) return null
        // Allowing at most five digits keeps toInt from overflowing; "0" and "70000" still fail
        // the range check below.
        val number = port.takeIf { it.length in 1..5 && it.all(Char::isDigit) }?.toInt() ?: return null
        return if (number in 1..65535) ShareAddress(host, number) else null
    }

    private val PREFIXES = listOf("https://", "http://")
}
