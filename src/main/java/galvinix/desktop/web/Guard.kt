package galvinix.desktop.web

/**
 * Host/Origin validation + token gate. A null return means allowed;
 * otherwise it is the HTTP status to answer with.
 */
object Guard {
    fun check(host: String?, origin: String?, port: Int, token: String?, expected: String, api: Boolean): Int? {
        // Only these exact loopback names with our port pass; any other name, even one resolving
        // to loopback, gets 403.
        if (host != "127.0.0.1:$port" && host != "localhost:$port") return 403
        if (origin != null && origin != "http://127.0.0.1:$port" && origin != "http://localhost:$port") return 403
        if (api && (token == null || !same(token, expected))) return 401
        return null
    }

    /**
     * MessageDigest.isEqual checks every byte instead of stopping at the first mismatch, so timing
     * reveals little about the token.
     */
    private fun same(a: String, b: String): Boolean =
        java.security.MessageDigest.isEqual(a.toByteArray(), b.toByteArray())

    private val IPV4 = Regex("\\d{1,3}(\\.\\d{1,3}){3}")
    private val IPV6 = Regex("\\[[0-9a-f:.]+(%[0-9a-z]+)?]")

    /**
     * Validation for the network listener:
     *   - a peer that NetworkLogin does not treat as private is refused,
     *   - the Host must carry our port and name an IP address, localhost,
     *     or one of [names]; an Origin, if sent, must match the Host,
     *   - unless [open], API calls need a token: a loopback peer may
     *     present the launch token, any peer may present a valid session.
     */
    fun checkNetwork(
        host: String?,
        origin: String?,
        port: Int,
        peer: java.net.InetAddress,
        token: String?,
        fileToken: String,
        session: (String) -> Boolean,
        api: Boolean,
        open: Boolean,
        names: Set<String>,
    ): Int? {
        if (!NetworkLogin.private(peer)) return 403
        val serving = host
            ?.takeIf { it.endsWith(":$port") }
            ?.dropLast(":$port".length)
            ?.lowercase() ?: return 403
        val known = IPV4.matches(serving) || IPV6.matches(serving) ||
            serving == "localhost" || serving in names
        if (!known) return 403
        // This compares against the raw Host, so case and port must match exactly.
        if (origin != null && origin != "http://$host") return 403
        if (api && !open) {
            if (token == null) return 401
            // A loopback peer holding the launch token needs no session of its own.
            if (peer.isLoopbackAddress && same(token, fileToken)) return null
            if (!session(token)) return 401
        }
        return null
    }
}
