package galvinix.app.share

/**
 * Where a shared library is served, and what a connection to it needs: the [fingerprint] its
 * certificate must have (empty accepts any, as when pairing) and the [token] sent with each
 * request (empty sends none).
 */
data class ShareAddress(
    val host: String,
    val port: Int,
    val fingerprint: String = "",
    val token: String = "",
)
