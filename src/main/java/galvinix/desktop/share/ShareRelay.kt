package galvinix.desktop.share

import galvinix.app.share.ShareAddress
import galvinix.app.share.ShareClient
import galvinix.app.share.ShareFailure
import galvinix.app.share.ShareLog
import galvinix.app.share.ShareStream
import galvinix.desktop.player.PlayerRelay
import galvinix.desktop.web.Guard

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread

/**
 * A loopback HTTP relay that lets a local player stream audio from a shared library.
 * Every link carries a random secret; the item is fetched from the sharer through
 * [ShareClient], with ranges shifted past any leading ID3 tag so the player sees the
 * item as starting after it.
 */
internal class ShareRelay(
    private val libraryAt: (String) -> ShareAddress?,
    private val client: ShareClient = ShareClient(CONNECT_TIMEOUT_MS, READ_TIMEOUT_MS),
    private val readTimeoutMs: Int = READ_TIMEOUT_MS,
    private val log: (String) -> Unit = {},
) : AutoCloseable, PlayerRelay {

    /** Where an item plays from: the library it belongs to and the relay link a player fetches. */
    class Route(override val library: String, override val url: String) : PlayerRelay.Route

    private class Request(val method: String, val path: String, private val headers: Map<String, String>) {
        fun header(name: String): String? = headers[name]
    }

    /** Random path segment every relay link must carry. */
    private val secret = ByteArray(16).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }

    private val server = ServerSocket().apply {
        // Loopback only, on a free port the system picks.
        bind(InetSocketAddress(InetAddress.getByAddress("127.0.0.1", byteArrayOf(127, 0, 0, 1)), 0), 50)
    }
    val port: Int get() = server.localPort
    val address: InetAddress get() = server.inetAddress

    @Volatile private var closed = false
    private val conns = ConcurrentHashMap.newKeySet<Conn>()
    /** Measured ID3 tag lengths, keyed by library, item key and index. */
    private val leads = ConcurrentHashMap<String, Long>()

    /** How many streams are open right now. */
    fun open(): Int = conns.size

    override fun route(uri: String): Route? {
        val library = client.audioLibrary(uri) ?: return null
        val u = uri.substringBefore('#')
        // The path starts at the first slash after the scheme and authority.
        val path = u.indexOf('/', 8).let {
            if (it >= 0) u.substring(it) else null
        } ?: return null
        val parts = path.split('/')
        // "/audio/k/3" splits into "", "audio", "k", "3": exactly four parts.
        if (parts.size != 4 || parts[1] != "audio") return null
        val audio = decode(parts[2]) ?: return null
        // At most nine digits, so toInt cannot overflow.
        val number = parts[3].takeIf { it.isNotEmpty() && it.length <= 9 && it.all(Char::isDigit) }?.toInt() ?: return null
        return Route(library, url(library, audio, number))
    }

    fun url(library: String, key: String, index: Int): String {
        // `segment` percent-encodes even a path separator, so a key can never read as another route.
        return "http://127.0.0.1:$port/relay/$secret/${segment(library)}/${segment(key)}/$index"
    }

    /** Sever the streams of a library and forget its measured leads. */
    override fun cut(library: String) {
        for (c in conns) if (c.library == library) c.close()
        // The "\n" keeps library "a" from matching the keys of library "ab".
        leads.keys.removeIf { it.startsWith("$library\n") }
    }

    // closed is set before the socket closes, so the failing accept ends the loop and handle turns
    // away late conns.
    override fun close() {
        closed = true
        runCatching { server.close() }
        runCatching { accepting.join(STOP_GRACE_MS) }
        for (c in conns) c.close()
    }

    /**
     * Accepts connections and serves each on its own daemon thread; a connection that
     * arrives while [MAX_CONNECTIONS] streams are open is closed at once.
     */
    private val accepting = thread(isDaemon = true, name = "share-relay") {
        while (!closed) {
            val socket = try {
                server.accept()
            } catch (_: IOException) {
                return@thread
            }
            // Only tracked streams count; connections still sending their head are not in conns.
            if (conns.size >= MAX_CONNECTIONS) {
                runCatching { socket.close() }
                continue
            }
            try {
                // Thread creation can fail; the socket is then closed instead of left open.
                thread(isDaemon = true, name = "share-relay-conn") { serve(socket) }
            } catch (_: Throwable) {
                runCatching { socket.close() }
            }
        }
    }

    /** Serves one connection; the connection and its upstream are always released. */
    private fun serve(socket: Socket) {
        var conn: Conn? = null
        try {
            // The conn is handed out before relaying, so serve's finally can untrack it and close
            // its upstream however relay ends.
            handle(socket) { conn = it }
        } catch (_: IOException) {
            // a client that vanished mid-range is routine, not a failure to report
        } finally {
            conn?.let {
                conns.remove(it)
                runCatching { it.upstream?.close() }
            }
            runCatching { socket.close() }
        }
    }

    private fun handle(socket: Socket, track: (Conn) -> Unit) {
        // This bounds how long a client may take to send its head, which is all that is read from
        // it.
        socket.soTimeout = HEAD_TIMEOUT_MS
        val input = socket.getInputStream()
        val out = socket.getOutputStream()
        val request = readHead(input) ?: return

        // Reject requests from a foreign host or origin.
        Guard.check(request.header("host"), request.header("origin"), port, null, "", false)?.let { code ->
            answer(out, code)
            return
        }
        if (request.method != "GET" && request.method != "HEAD") {
            answer(out, 405)
            return
        }
        val parts = request.path.split('/')
        // "/relay/<secret>/<library>/<key>/<n>" splits into six parts, the first empty.
        // MessageDigest.isEqual does not stop at the first differing byte.
        if (parts.size != 6 || parts[0].isNotEmpty() || parts[1] != "relay" || !same(parts[2], secret)) {
            answer(out, 404)
            return
        }
        val library = decode(parts[3]) ?: run {
            answer(out, 404); return
        }
        val audio = decode(parts[4]) ?: run {
            answer(out, 404); return
        }
        val number = parts[5].takeIf { it.isNotEmpty() && it.length <= 9 && it.all(Char::isDigit) }?.toInt() ?: run {
            answer(out, 404); return
        }
        // A library that is no longer known answers 404.
        if (libraryAt(library) == null) {
            answer(out, 404)
            return
        }

        // A Range that is not a single bytes range is dropped and the item is served whole.
        val range = request.header("range")?.trim()?.takeIf { RANGE.matches(it) }
        val c = Conn(library, socket)
        track(c)
        conns.add(c)
        // This is checked after the add, so a conn registered after close swept conns stops here
        // and serve's finally releases it.
        if (closed) return
        relay(c, out, audio, number, range, request.method == "HEAD")
    }

    private fun relay(conn: Conn, out: OutputStream, audio: String, number: Int, range: String?, head: Boolean) {
        // The tag length is learned first, so the range asked of the sharer can be shifted past it.
        var lead = 0L
        val first = try {
            lead = leadOf(conn, audio, number) ?: return answer(out, 404)
            if (conn.cut) return
            open(conn, audio, number, forSharer(range, lead), head) ?: return answer(out, 404)
        } catch (e: ShareFailure) {
            log(ShareLog.audioFailed("open", null, e))
            return answer(out, 502)
        }
        conn.upstream = first

        if (first.status !in 200..299) {
            log(ShareLog.audioFailed("open", first.status, IOException("status")))
            // Carry the sharer's own status across, with only its Content-Range.
            return answer(out, first.status, forPlayer(first.headers, lead).filterKeys { it == "Content-Range" })
        }

        // With a lead and no range asked, the sharer's 206 is the whole item as the player sees it.
        val whole = lead > 0 && range == null && first.status == 206
        // A 1000-byte item with a 138-byte lead is asked as bytes=138-. The sharer's 206 "bytes
        // 138-999/1000" of 862 bytes reaches the player as a 200 of 862 bytes with no
        // Content-Range.
        val code = if (whole) 200 else first.status
        val headers = forPlayer(first.headers, lead).filterKeys { !(whole && it == "Content-Range") }
        answer(out, code, headers, !head)
        if (head) return
        // The loop stops after Content-Length bytes even if the sharer sends more.
        val length = first.headers["Content-Length"]?.toLongOrNull()

        // The upstream span of the first answer; a resume asks again from start + sent.
        val (start, end) = span(first) ?: (0L to null)
        var upstream = first
        var sent = 0L
        var tried = false
        val buf = ByteArray(BUFFER)
        while (length == null || sent < length) {
            val read = try {
                upstream.body.read(buf)
            } catch (e: IOException) {
                if (conn.cut) return
                log(ShareLog.audioFailed("read", null, e))
                -2
            }
            // A broken upstream gets one reconnection from where it stopped; after that the
            // response ends short.
            if (read == -1 && (length == null || sent >= length)) break
            if (read < 0) {
                // Without a Content-Length only a read error reaches here, and it is not resumed.
                if (tried || conn.cut || length == null) return closeShort(conn)
                tried = true
                runCatching { upstream.close() }
                upstream = try {
                    // A first span of 138-999 with 400 bytes sent resumes as bytes=538-999.
                    reopen(conn, audio, number, start + sent, end) ?: return closeShort(conn)
                } catch (e: ShareFailure) {
                    log(ShareLog.audioFailed("resume", null, e))
                    return closeShort(conn)
                }
            } else if (read != 0) {
                try {
                    out.write(buf, 0, read)
                    sent += read
                } catch (_: IOException) {
                    // The player hung up; serve's finally releases the upstream and socket.
                    return
                }
            }
        }
        out.flush()
    }

    /**
     * The length of the ID3v2 tag at the start of the item, measured once with a
     * 10-byte open and cached; 0 when there is no tag or the probe is refused, null
     * when the item cannot be opened.
     */
    private fun leadOf(conn: Conn, audio: String, number: Int): Long? {
        val key = "${conn.library}\n$audio\n$number"
        leads[key]?.let { return it }
        val probe = open(conn, audio, number, "bytes=0-9", false) ?: return null
        // Tracked so that a cut during the probe closes it.
        conn.upstream = probe
        val header = try {
            // A refused probe returns before caching, so the next request measures its lead again.
            if (probe.status !in 200..299) return 0L
            // readNBytes, not read: a stream may fill the buffer in parts.
            probe.body.readNBytes(ID3_HEADER)
        } catch (e: IOException) {
            // A failed probe read counts as an unreachable sharer.
            throw ShareFailure.Unreachable(e)
        } finally {
            runCatching { probe.close() }
        }
        // An ID3v2 header starts with "ID3", has no 0xff version byte and every size byte below
        // 0x80. Size bytes 00 00 02 01 give 2*128+1 = 257, so the lead is 10+257 = 267, or 277
        // with the footer flag 0x10 set.
        val lead = if (header.size == ID3_HEADER && header[0] == 'I'.code.toByte() && header[1] == 'D'.code.toByte()
            && header[2] == '3'.code.toByte() && header[3] != 0xff.toByte() && header[4] != 0xff.toByte()
            && (6..9).all { header[it].toInt() >= 0 }
        ) {
            // Synchsafe tag size, plus the header and an optional footer.
            ID3_HEADER +
                ((header[6].toLong() shl 21) or (header[7].toLong() shl 14) or (header[8].toLong() shl 7) or header[9].toLong()) +
                if ((header[5].toInt() and 0x10) != 0) ID3_HEADER else 0
        } else {
            0L
        }
        // Past the bound the cache is forgotten and leads are measured again.
        if (leads.size >= MAX_LEADS) leads.clear()
        leads[key] = lead
        return lead
    }

    /** What the player asked for, asked of the sharer as it actually is: shifted past the tag. */
    private fun forSharer(range: String?, lead: Long): String? {
        if (lead == 0L) return range
        if (range == null) return "bytes=$lead-"
        // A suffix range such as bytes=-500 counts from the end, which the tag does not move, so
        // it passes unchanged. With a 267-byte lead, bytes=0-99 becomes bytes=267-366.
        val from = FROM_TO.matchEntire(range) ?: return range
        val start = from.groupValues[1].toLong() + lead
        val end = from.groupValues[2]
        return "bytes=$start-" + if (end.isEmpty()) "" else (end.toLong() + lead).toString()
    }

    /** What the sharer answered, shifted back to the item as the player sees it. */
    private fun forPlayer(headers: Map<String, String>, lead: Long): Map<String, String> {
        if (lead == 0L) return headers
        val content = headers["Content-Range"] ?: return headers
        // With a 267-byte lead, "bytes 267-366/5267" is shown as "bytes 0-99/5000"; a "*" total
        // stays as is.
        val shown = CONTENT_RANGE.matchEntire(content.trim())?.let {
            val from = it.groupValues[1].toLong() - lead
            val to = it.groupValues[2].toLong() - lead
            val total = it.groupValues[3].let { of -> if (of == "*") of else (of.toLong() - lead).toString() }
            "bytes $from-$to/$total"
        } ?: UNSATISFIED.matchEntire(content.trim())?.let {
            // The unsatisfied total is shifted too, never below zero.
            "bytes */${(it.groupValues[1].toLong() - lead).coerceAtLeast(0)}"
        } ?: return headers
        return headers + ("Content-Range" to shown)
    }

    private fun open(conn: Conn, audio: String, number: Int, range: String?, head: Boolean): ShareStream? {
        // A library removed since the request gives null: an open answers 404 and a resume ends
        // short.
        val address = libraryAt(conn.library) ?: return null
        return client.audio(address, audio, number, range, head, readTimeoutMs)
    }

    /** Opens the item again from [from]; only a 206 that starts exactly there is accepted. */
    private fun reopen(conn: Conn, audio: String, number: Int, from: Long, end: Long?): ShareStream? {
        val next = open(conn, audio, number, "bytes=$from-${end ?: ""}", false) ?: return null
        // Tracked before the cut check, so closing the conn reaches it.
        conn.upstream = next
        if (conn.cut) { next.close(); return null }
        // A 200, or a 206 starting elsewhere, would repeat or skip bytes already sent.
        if (next.status == 206 && span(next)?.first == from) return next
        log(ShareLog.audioFailed("resume", next.status, IOException("status")))
        next.close()
        return null
    }

    /** The response was already sent, so ending short is the only signal left. */
    private fun closeShort(conn: Conn) {
        // Closing mid-body leaves the player with fewer bytes than Content-Length announced.
        runCatching { conn.socket.close() }
    }

    private class Conn(val library: String, val socket: Socket) {
        @Volatile var upstream: ShareStream? = null
        @Volatile var cut = false

        fun close() {
            // cut is set before anything closes, so a read that then fails sees it and returns
            // without logging.
            cut = true
            runCatching { socket.close() }
            runCatching { upstream?.close() }
        }
    }

    // Inclusive upstream offsets; null when there is no parseable Content-Range and the status is
    // not 200.
    private fun span(s: ShareStream): Pair<Long, Long?>? {
        s.headers["Content-Range"]?.let { header ->
            CONTENT_RANGE.matchEntire(header.trim())?.let { return it.groupValues[1].toLong() to it.groupValues[2].toLong() }
        }
        // A whole-file 200 starts at offset 0.
        if (s.status == 200) return 0L to s.headers["Content-Length"]?.toLongOrNull()?.minus(1)
        return null
    }

    /** Reads a request head up to the blank line, or null when it is malformed or too long. */
    private fun readHead(input: InputStream): Request? {
        val head = ByteArrayOutputStream()
        var window = 0
        while (true) {
            val next = input.read()
            if (next < 0 || head.size() >= MAX_HEAD) return null
            head.write(next)
            // window keeps only the last four bytes read, because shl on an Int drops older ones.
            // The head ends at the first CR LF CR LF, so a blank line made of bare LFs never ends
            // it.
            if ((window shl 8 or next) == CRLFCRLF) break
            window = window shl 8 or next
        }
        // ISO-8859-1 maps every byte to one char, so turning the head into text cannot fail.
        val lines = head.toString(Charsets.ISO_8859_1).trimEnd().split("\r\n")
        val request = lines.first().split(' ')
        if (request.size != 3 || !request[2].startsWith("HTTP/1.")) return null
        val headers = HashMap<String, String>()
        lines.drop(1).forEach { line ->
            val colon = line.indexOf(':')
            // Names are lowercased and the first of a repeated header wins.
            if (colon > 0) headers.putIfAbsent(line.substring(0, colon).trim().lowercase(), line.substring(colon + 1).trim())
        }
        return Request(request[0], request[1].substringBefore('?'), headers)
    }

    private fun answer(out: OutputStream, status: Int, headers: Map<String, String> = emptyMap(), body: Boolean = false) {
        val reason = REASONS[status] ?: "Status"
        val head = StringBuilder("HTTP/1.1 $status $reason\r\n")
        // Only PASSED headers reach the player; Connection: close limits each connection to one
        // request.
        headers.forEach { (name, value) -> if (name in PASSED) head.append(name).append(": ").append(value).append("\r\n") }
        // Without a body, state an empty one unless the headers already carry a length.
        if (!body && !headers.containsKey("Content-Length")) head.append("Content-Length: 0\r\n")
        head.append("Cache-Control: no-store\r\nConnection: close\r\n\r\n")
        out.write(head.toString().toByteArray(Charsets.ISO_8859_1))
        out.flush()
    }

    // A malformed escape throws and an empty result is refused; both give null.
    private fun decode(segment: String): String? =
        runCatching { URLDecoder.decode(segment, Charsets.UTF_8) }.getOrNull()?.takeIf { it.isNotEmpty() }

    // URLEncoder writes a space as "+"; %20 is used instead, and decode reads both back as a
    // space.
    private fun segment(text: String): String =
        URLEncoder.encode(text, Charsets.UTF_8).replace("+", "%20")

    private fun same(a: String, b: String) =
        MessageDigest.isEqual(a.toByteArray(Charsets.UTF_8), b.toByteArray(Charsets.UTF_8))

    companion object {
        const val CONNECT_TIMEOUT_MS = 4_000

        const val READ_TIMEOUT_MS = 6_000
        private const val HEAD_TIMEOUT_MS = 10_000
        private const val MAX_HEAD = 16 * 1024
        private const val MAX_CONNECTIONS = 32
        private const val BUFFER = 64 * 1024
        private const val CRLFCRLF = 0x0d0a0d0a

        /** How long closing waits for the accept loop to end. */
        private const val STOP_GRACE_MS = 2_000L

        private val RANGE = Regex("bytes=(\\d+-\\d*|-\\d+)")
        private val CONTENT_RANGE = Regex("bytes (\\d+)-(\\d+)/(\\d+|\\*)")
        private val UNSATISFIED = Regex("bytes \\*/(\\d+)")
        private val FROM_TO = Regex("bytes=(\\d+)-(\\d*)")

        private const val ID3_HEADER = 10
        private const val MAX_LEADS = 4096

        private val PASSED = ShareClient.AUDIO_HEADERS.toSet()
        private val REASONS = mapOf(
            200 to "OK", 206 to "Partial Content", 403 to "Forbidden", 404 to "Not Found",
            405 to "Method Not Allowed", 416 to "Range Not Satisfiable", 502 to "Bad Gateway",
        )
    }
}
