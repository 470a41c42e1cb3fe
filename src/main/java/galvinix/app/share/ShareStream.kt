/*
 * Wraps one answer from a sharer: its status, its headers, the body stream and the certificate
 * fingerprint, with close ending the connection.
 */
package galvinix.app.share

import java.io.Closeable
import java.io.InputStream

/**
 * One answer of a sharer, whatever its status. [headers] are named in their usual case
 * (`Content-Range`); [body] is the error body for a 4xx or 5xx. [fingerprint] is the certificate
 * the sharer showed.
 */
class ShareStream(
    val status: Int,
    val headers: Map<String, String>,
    val body: InputStream,
    val fingerprint: String,
    private val closing: () -> Unit,
) : Closeable {
    /** Ends the connection at once, also while a read waits. */
    override fun close() {
        // closing runs before the body is closed; an exception from closing the body is swallowed,
        // one from closing is not.
        closing()
        runCatching { body.close() }
    }
}
