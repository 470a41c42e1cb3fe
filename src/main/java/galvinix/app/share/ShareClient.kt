package galvinix.app.share

import java.io.IOException
import java.io.InputStream
import java.net.InetAddress
import java.net.Socket
import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.X509TrustManager

/**
 * Talks to a sharer over HTTPS. The sharer's certificate is its own, so it is trusted only when
 * its fingerprint is the one the address carries; the address's token goes as a bearer header.
 */
class ShareClient(
    private val connectTimeoutMs: Int,
    private val readTimeoutMs: Int,
) {
    /** The library a shared audio link belongs to, or null when [uri] is no such link. */
    fun audioLibrary(uri: String): String? {
        if (!uri.startsWith(SCHEME)) return null
        val library = uri.substring(SCHEME.length).substringBefore('#').substringBefore('/')
        return runCatching { URLDecoder.decode(library, Charsets.UTF_8) }.getOrNull()?.takeIf { it.isNotEmpty() }
    }

    /** The link a player is given for file [index] of book [key] in a shared [library]. */
    fun audioUri(library: String, key: String, index: Int): String =
        "$SCHEME${segment(library)}/audio/${segment(key)}/$index"

    /** Asks for file [index] of book [key], or the bytes of [range] in it; any status is answered. */
    fun audio(
        address: ShareAddress,
        key: String,
        index: Int,
        range: String?,
        head: Boolean,
        readTimeoutMs: Int = this.readTimeoutMs,
    ): ShareStream = open(
        address, if (head) "HEAD" else "GET", "/audio/${segment(key)}/$index",
        range?.let { mapOf("Range" to it) }.orEmpty(), readTimeoutMs = readTimeoutMs,
    )

    /**
     * Sends one request to the sharer at [address] and hands back its answer, whatever the status.
     * Throws [ShareFailure.NotTheLibrary] when another certificate answers and
     * [ShareFailure.Unreachable] when no answer comes.
     */
    fun open(
        address: ShareAddress,
        method: String,
        path: String,
        headers: Map<String, String> = emptyMap(),
        body: ByteArray? = null,
        readTimeoutMs: Int = this.readTimeoutMs,
    ): ShareStream {
        val pin = Pinned(address.fingerprint)
        // A new context is made for every request, so each connection is checked against its own
        // address's fingerprint and Pinned's flags describe only this request.
        val sockets = Sockets(SSLContext.getInstance("TLS").apply { init(null, arrayOf(pin), null) }.socketFactory)
        // An IPv6 host needs brackets in the URL, so "fe80::1" becomes "[fe80::1]".
        val host = if (':' in address.host) "[${address.host}]" else address.host
        val conn = try {
            URI.create("https://$host:${address.port}$path").toURL().openConnection() as HttpsURLConnection
        } catch (e: Exception) {
            // A host that makes no address is as unreachable as one that does not answer.
            throw ShareFailure.Unreachable(e)
        }
        conn.sslSocketFactory = sockets
        // The fingerprint stands for the name: the certificate names no host.
        conn.setHostnameVerifier { _, _ -> true }
        conn.connectTimeout = connectTimeoutMs
        conn.readTimeout = readTimeoutMs
        // A redirect comes back as its own status and is not followed to another host.
        conn.instanceFollowRedirects = false
        conn.useCaches = false
        conn.requestMethod = method
        // One request a connection, so closing the answer ends the connection at once.
        conn.setRequestProperty("Connection", "close")
        if (address.token.isNotEmpty()) conn.setRequestProperty("Authorization", "Bearer ${address.token}")
        // Extra headers are set last, so they may replace Authorization or Connection.
        headers.forEach(conn::setRequestProperty)
        return try {
            if (body != null) {
                conn.doOutput = true
                conn.outputStream.use { it.write(body) }
            }
            val status = conn.responseCode
            // Header names are normalised with usual and only the first value of each is kept; the
            // status line, whose key is null, is dropped.
            val named = conn.headerFields.entries
                .filter { it.key != null && it.value.isNotEmpty() }
                .associate { (name, values) -> usual(name) to values.first() }
            // For 400 and above the body is the error stream, or an empty stream when there is
            // none, so callers read every answer the same way.
            val stream: InputStream = if (status >= 400) conn.errorStream ?: InputStream.nullInputStream() else conn.inputStream
            // pin.shown is read after the handshake, so it holds the fingerprint this connection
            // saw.
            ShareStream(status, named, stream, pin.shown) {
                // Closing the socket first ends a read that waits on another thread at once.
                runCatching { sockets.made?.close() }
                conn.disconnect()
            }
        } catch (e: IOException) {
            conn.disconnect()
            // A refused certificate surfaces as an IOException from the handshake, and the refused
            // flag tells it apart from a network failure.
            throw if (pin.refused) ShareFailure.NotTheLibrary() else ShareFailure.Unreachable(e)
        }
    }

    /** Trusts exactly the certificate whose fingerprint is [expected]; any one when it is empty. */
    private class Pinned(private val expected: String) : X509TrustManager {
        /**
         * Empty until a handshake has run.
         */
        @Volatile var shown = ""
        @Volatile var refused = false

        override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {
            shown = ShareIdentity.fingerprint(chain[0])
            // MessageDigest.isEqual takes the same time wherever the two values differ.
            if (expected.isNotEmpty() && !MessageDigest.isEqual(shown.toByteArray(), expected.toByteArray())) {
                refused = true
                throw CertificateException("not the certificate of this library")
            }
        }

        /**
         * This manager only checks servers, so any client check is refused.
         */
        override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) =
            throw CertificateException("no clients")

        override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
    }

    /** Makes the sockets of one connection through [tls] and keeps the last one made. */
    private class Sockets(private val tls: SSLSocketFactory) : SSLSocketFactory() {
        /**
         * The last socket made is kept so that close can shut it from another thread; a retried
         * connection replaces it.
         */
        @Volatile var made: Socket? = null

        private fun kept(socket: Socket) = socket.also { made = it }

        override fun createSocket(): Socket = kept(tls.createSocket())
        override fun createSocket(s: Socket, host: String, port: Int, autoClose: Boolean): Socket = kept(tls.createSocket(s, host, port, autoClose))
        override fun createSocket(host: String, port: Int): Socket = kept(tls.createSocket(host, port))
        override fun createSocket(host: String, port: Int, local: InetAddress, localPort: Int): Socket = kept(tls.createSocket(host, port, local, localPort))
        override fun createSocket(host: InetAddress, port: Int): Socket = kept(tls.createSocket(host, port))
        override fun createSocket(host: InetAddress, port: Int, local: InetAddress, localPort: Int): Socket = kept(tls.createSocket(host, port, local, localPort))
        override fun getDefaultCipherSuites(): Array<String> = tls.defaultCipherSuites
        override fun getSupportedCipherSuites(): Array<String> = tls.supportedCipherSuites
    }

    companion object {
        /** The headers of an audio answer that a player is shown. */
        val AUDIO_HEADERS = listOf("Content-Type", "Content-Length", "Content-Range", "Accept-Ranges")

        /** Shared audio links start with this; the library follows. */
        private const val SCHEME = "share://"

        /** "content-range" and "Content-range" both read as "Content-Range". */
        private fun usual(name: String) =
            name.split('-').joinToString("-") { part -> part.lowercase().replaceFirstChar(Char::uppercaseChar) }

        /**
         * URLEncoder writes a space as +, which a path reads literally, so + becomes %20; a
         * literal + was already encoded as %2B.
         */
        internal fun segment(text: String) = URLEncoder.encode(text, Charsets.UTF_8).replace("+", "%20")
    }
}
