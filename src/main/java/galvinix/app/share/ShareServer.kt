/*
 * Serves one shared library over HTTPS, routing every request through a single handler: pairing
 * first, then a token check, then the library list, the event stream, covers and audio. The
 * constructor binds a port, but nothing is answered until serve hands it the source, and requests
 * run on a pool of daemon threads. The revision and the end live under one monitor that changed
 * and close update and every event stream waits on. The wrong-code count and lockout are guarded
 * by the instance's own lock, and tokens are read from the store on every request, so a newly
 * saved access state applies to the next request at once.
 */
package galvinix.app.share

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.IOException
import java.net.BindException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.runBlocking

/**
 * The HTTPS side of a share, on [address] at the first free port of [ports]:
 * `POST /pair` trades the code for a token; with a token, `GET /library` lists the books,
 * `GET /cover/<key>` and `GET`/`HEAD /audio/<key>/<n>` (one range at most) serve files, and
 * `GET /events` streams each new revision and the end of the share. A refused token gets 403.
 * After [MAX_WRONG] wrong codes in a row no code is taken for [LOCK_MS].
 */
internal class ShareServer(
    address: InetAddress,
    ports: IntRange,
    identity: ShareIdentity,
    private val store: ShareStore,
    private val id: String,
    private val log: (String) -> Unit,
    private val listeners: (Int) -> Unit,
) {
    /**
     * Volatile because request threads read it while the engine sets it; it goes into every
     * library snapshot and every pairing answer.
     */
    @Volatile var name = ""
    /**
     * Set only by serve, before the server starts, so a handler never finds it unset.
     */
    private lateinit var source: ShareSource

    private val pool: ExecutorService = Executors.newCachedThreadPool { r -> Thread(r, "share").apply { isDaemon = true } }
    /**
     * Tries the ports in order and moves on after a bind failure; a failure on the last port is
     * thrown instead. With 47823 taken and 47824 free, the server binds 47824. The 50 is the
     * connection backlog.
     */
    private val http: HttpsServer = ports.firstNotNullOfOrNull { port ->
        try {
            HttpsServer.create(InetSocketAddress(address, port), 50)
        } catch (e: BindException) {
            if (port == ports.last) throw e else null
        }
    }!!.apply {
        httpsConfigurator = HttpsConfigurator(identity.sslContext())
        executor = pool
        // Every path goes to handle, and use closes the exchange once handle returns, also after
        // an early return or an exception.
        createContext("/") { ex -> ex.use { handle(it) } }
    }
    val port: Int get() = http.address.port

    // Streams of /events wait on this monitor for a new revision or the end.
    private val monitor = Object()
    private var revision = System.currentTimeMillis()
    private var end: ShareEnd? = null
    /**
     * The number of open /events streams, passed to listeners on each open and close.
     */
    private val streams = AtomicInteger()

    /**
     * Wrong codes in a row, and the time before which pairing answers 429; both are read and
     * written only inside synchronized(this) in pair.
     */
    private var wrong = 0
    private var lockedUntil = 0L

    /**
     * Call once, after construction and before any request can arrive; starting the server is what
     * lets handle use source.
     */
    fun serve(source: ShareSource) {
        this.source = source
        http.start()
    }

    /** The books, their names or the accepted tokens changed: streams tell their listeners. */
    fun changed() = synchronized(monitor) {
        // At least one past the last revision, or the clock if that is later, so two changes in
        // one millisecond still differ: revision 1000 with the clock at 1000 becomes 1001.
        revision = maxOf(revision + 1, System.currentTimeMillis())
        monitor.notifyAll()
    }

    /** Tells every listener of [why] and stops serving. */
    fun close(why: ShareEnd) {
        // The end is set and all waiters woken under the monitor, so each stream can send its end
        // event before the server stops.
        synchronized(monitor) {
            end = why
            monitor.notifyAll()
        }
        // The streams have their end to send; a second is plenty.
        http.stop(1)
        // shutdownNow interrupts the pool threads, so a stream still waiting leaves through
        // InterruptedException.
        pool.shutdownNow()
    }

    private fun handle(ex: HttpExchange) {
        // Splits the raw path after its leading slash and only then decodes each piece, so
        // "/audio/ab%2Fc/0" gives audio, ab/c and 0; a malformed escape makes decoding throw, and
        // the answer is 404.
        val parts = runCatching { ex.requestURI.rawPath.split('/').drop(1).map { URLDecoder.decode(it, Charsets.UTF_8) } }
            .getOrNull() ?: return ex.sendResponseHeaders(404, -1)
        val method = ex.requestMethod
        // Pairing is the one path taken without a token.
        if (parts == listOf("pair") && method == "POST") return pair(ex)
        // Every other path, known or not, needs an accepted token, so a request without one gets
        // 403 before it could get 404.
        if (!allowed(ex)) return ex.sendResponseHeaders(403, -1)
        when {
            parts == listOf("library") && method == "GET" -> {
                // The revision is read before the books, so a change during the read makes the
                // next revision event newer than this snapshot and the listener fetches again.
                val now = synchronized(monitor) { revision }
                val books = runBlocking { source.books() }
                send(ex, 200, "application/json", ShareWire.json.encodeToString(ShareWire.Snapshot.serializer(), ShareWire.Snapshot(id, name, now, books)).toByteArray())
            }
            parts == listOf("events") && method == "GET" -> events(ex)
            parts.size == 2 && parts[0] == "cover" && method == "GET" -> file(ex, runBlocking { source.cover(parts[1]) })
            parts.size == 3 && parts[0] == "audio" && (method == "GET" || method == "HEAD") -> {
                // Only 1 to 9 digits are taken, so toInt cannot overflow; "-1", "0x2" or an empty
                // piece give null and then 404.
                val index = parts[2].takeIf { it.length in 1..9 && it.all(Char::isDigit) }?.toInt()
                file(ex, index?.let { runBlocking { source.audio(parts[1], it) } })
            }
            else -> ex.sendResponseHeaders(404, -1)
        }
    }

    private fun pair(ex: HttpExchange) {
        // A body that is not Pair JSON gets 400; unknown keys in it are skipped.
        val asked = runCatching { ShareWire.json.decodeFromString(ShareWire.Pair.serializer(), ex.requestBody.readBytes().decodeToString()) }
            .getOrNull() ?: return ex.sendResponseHeaders(400, -1)
        // Checking the code, counting and saving the new token happen under one lock, so two
        // pairing requests cannot both slip past the limit or overwrite each other's token.
        val paired = synchronized(this) {
            val now = System.currentTimeMillis()
            // During the lockout every request gets 429 without its code being checked, so guesses
            // made then do not count.
            if (now < lockedUntil) return ex.sendResponseHeaders(429, -1)
            val access = runBlocking { store.access() }
            if (!ShareCode.same(asked.code, access.code)) {
                wrong++
                val locked = wrong >= MAX_WRONG
                if (locked) {
                    wrong = 0
                    lockedUntil = now + LOCK_MS
                }
                log(ShareLog.wrongCode(locked))
                return ex.sendResponseHeaders(403, -1)
            }
            wrong = 0
            // 32 random bytes written as 64 lowercase hex characters.
            val token = ByteArray(32).also(random::nextBytes).joinToString("") { "%02x".format(it) }
            // The token is added to those already accepted; the code stays the same.
            runBlocking { store.saveAccess(access.copy(tokens = access.tokens + token)) }
            ShareWire.Paired(id, name, token)
        }
        log(ShareLog.paired(asked.device))
        send(ex, 200, "application/json", ShareWire.json.encodeToString(ShareWire.Paired.serializer(), paired).toByteArray())
    }

    private fun allowed(ex: HttpExchange): Boolean {
        // "Bearer " is removed when present; a request without the header is refused, and the rest
        // is compared byte by byte with each accepted token.
        val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.toByteArray() ?: return false
        return runBlocking { store.access() }.tokens.any { MessageDigest.isEqual(it.toByteArray(), token) }
    }

    /** A file whole, or the single range asked: 200, 206, or 416 when the range lies outside it. */
    private fun file(ex: HttpExchange, served: ShareSource.Served?) {
        served ?: return ex.sendResponseHeaders(404, -1)
        val total = served.media.length
        val range = ex.requestHeaders.getFirst("Range")?.let { RANGE.matchEntire(it.trim()) }
        // A header the pattern rejects, such as two ranges, counts as no range and the whole file
        // is sent. On a 2000-byte file "bytes=-500" gives 1500..1999, "bytes=-5000" gives 0..1999,
        // and "bytes=100-" or "bytes=100-9999" gives 100..1999.
        val (from, to) = when {
            range == null -> 0L to total - 1
            range.groupValues[3].isNotEmpty() -> maxOf(0, total - range.groupValues[3].toLong()) to total - 1
            else -> range.groupValues[1].toLong() to (range.groupValues[2].toLongOrNull()?.coerceAtMost(total - 1) ?: (total - 1))
        }
        val headers = ex.responseHeaders
        headers.set("Accept-Ranges", "bytes")
        // 416 when the start lies past the end or the file: "bytes=2500-" or "bytes=500-100" on
        // 2000 bytes, and "bytes=-0", which gives 2000..1999.
        if (range != null && (from > to || from >= total)) {
            headers.set("Content-Range", "bytes */$total")
            return ex.sendResponseHeaders(416, -1)
        }
        val length = to - from + 1
        if (range != null) headers.set("Content-Range", "bytes $from-$to/$total")
        headers.set("Content-Type", served.type)
        val status = if (range != null) 206 else 200
        if (ex.requestMethod == "HEAD") {
            headers.set("Content-Length", length.toString())
            return ex.sendResponseHeaders(status, -1)
        }
        // For this server 0 means a chunked body of open length and -1 means no body, so an empty
        // file is sent with -1.
        ex.sendResponseHeaders(status, if (length == 0L) -1 else length)
        served.media.open(from).use { input ->
            val buf = ByteArray(64 * 1024)
            var left = length
            while (left > 0) {
                // Reads at most what is left, in 64 KiB steps; if the source ends early the loop
                // breaks.
                val n = input.read(buf, 0, minOf(buf.size.toLong(), left).toInt())
                if (n < 0) break
                ex.responseBody.write(buf, 0, n)
                left -= n
            }
        }
    }

    /**
     * A stream of `revision` events, a ping while nothing happens, and an `end` event when the share
     * stops. It ends when its token is no longer taken, so the listener learns it needs the code.
     */
    private fun events(ex: HttpExchange) {
        ex.responseHeaders.set("Content-Type", "text/event-stream")
        // Counted before the answer, so a listener that sees it open is counted already.
        listeners(streams.incrementAndGet())
        try {
            // Length 0 makes the body chunked, open for as long as the loop writes.
            ex.sendResponseHeaders(200, 0)
            val out = ex.responseBody
            // -1 is never a revision, so the first pass sends the current revision at once.
            var told = -1L
            while (true) {
                val (now, ended) = synchronized(monitor) {
                    // Waits only when there is nothing new; notifyAll from changed or close wakes
                    // it early, and otherwise it returns after PING_MS with nothing new, so a ping
                    // is sent.
                    if (end == null && revision == told) monitor.wait(PING_MS)
                    revision to end
                }
                val text = when {
                    ended != null -> "event: end\ndata: ${ended.name}\n\n"
                    // newCode calls changed, which wakes every stream for this check, so streams
                    // whose token the new code dropped end at once.
                    !allowed(ex) -> return
                    now != told -> "event: revision\ndata: $now\n\n"
                    else -> ": ping\n\n"
                }
                out.write(text.toByteArray())
                out.flush()
                told = now
                if (ended != null) return
            }
        } catch (_: IOException) {
            // The listener went away.
        } catch (_: InterruptedException) {
            // The server stops.
        } finally {
            // Runs however the stream ended, so every increment above is matched by one decrement.
            listeners(streams.decrementAndGet())
        }
    }

    private fun send(ex: HttpExchange, status: Int, type: String, body: ByteArray) {
        ex.responseHeaders.set("Content-Type", type)
        // The exact body size is given, so the answer is not chunked.
        ex.sendResponseHeaders(status, body.size.toLong())
        ex.responseBody.write(body)
    }

    companion object {
        const val MAX_WRONG = 5
        const val LOCK_MS = 60_000L
        const val PING_MS = 15_000L

        /**
         * One range only: "start-end", "start-" or "-suffix"; group 3 is filled only in the suffix
         * form.
         */
        private val RANGE = Regex("bytes=(?:(\\d+)-(\\d*)|-(\\d+))")
        private val random = SecureRandom()
    }
}
