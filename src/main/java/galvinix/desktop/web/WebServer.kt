/*
 * Serves a local web page and its JSON API over the JDK HTTP server. Routes registered through
 * get, post, put, delete and stream go into one ordered list, and start adds the login routes when
 * a NetworkLogin is given, attaches a single catch-all context and runs it on a daemon thread
 * pool. Each request passes through handle: Guard admits or refuses it, paths outside /api go to
 * serveStatic, and the decoded path is matched against the routes. The request body is capped, and
 * the handler's Reply or exception is turned into a response through send or problem. The port is
 * taken at construction; start records it in the info file and stop removes that file before
 * shutting down.
 */
package galvinix.desktop.web

import galvinix.desktop.Texts
import galvinix.desktop.Theme

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer

import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.PosixFilePermissions
import java.security.SecureRandom
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.runBlocking
import kotlinx.serialization.encodeToString

/**
 * The page's HTTP server, built on the JDK [HttpServer].
 *
 * Routes are matched by "METHOD /path", where a "{name}" segment is a
 * parameter. Anything outside `/api` is served from the `/web` resource
 * directory. Every request is checked by [Guard] first.
 *
 * Handlers are `suspend` and run inside [runBlocking] on a pool thread. An
 * [ApiError] becomes its status with a translated `{error, message}` body;
 * an [IllegalArgumentException] becomes a 400 and any other exception a 500.
 */
class WebServer(
    preferredPort: Int,
    val token: String,
    private val texts: () -> Texts,
    private val info: Path? = null,
    private val darkWhen: () -> String = { Theme.SYSTEM.darkWhen },
    private val login: NetworkLogin? = null,
    val pageFolders: PageFolders? = null,
    names: Set<String>? = null,
) {
    // parts is the pattern already split by split(); a non-null stream marks a Server-Sent Event
    // route, and handle returns through it before handler is ever called.
    private class Route(
        val method: String,
        val parts: List<String>,
        val handler: suspend Call.(Call) -> Reply,
        val stream: ((Call, EventSink) -> Unit)? = null,
    )

    // handle takes the first route, in registration order, whose pattern and method both match, so
    // an earlier "{name}" pattern hides a later literal one of the same length.
    private val routes = mutableListOf<Route>()

    /** Set while a native dialog is in use. */
    val nativeDialog = AtomicBoolean()

    // Only passed on to Guard.checkNetwork; with no login and no explicit set it stays empty.
    private val names: Set<String> =
        names ?: if (login != null) NetworkLogin.machineNames() else emptySet()

    // bind runs in this initializer, so the port is held as soon as the object exists, before
    // start is called.
    private val server: HttpServer = bind(preferredPort, network = login != null)

    // Idle threads are reused, otherwise one is created per concurrent exchange; a stream handler
    // keeps its thread for as long as it runs.
    private val pool = Executors.newCachedThreadPool { r -> Thread(r, "web").apply { isDaemon = true } }

    val pageLogin: Boolean get() = login != null

    val address: InetSocketAddress get() = server.address
    val port: Int get() = server.address.port

    fun get(path: String, h: suspend Call.(Call) -> Reply) = route("GET", path, h)
    fun post(path: String, h: suspend Call.(Call) -> Reply) = route("POST", path, h)
    fun put(path: String, h: suspend Call.(Call) -> Reply) = route("PUT", path, h)
    fun delete(path: String, h: suspend Call.(Call) -> Reply) = route("DELETE", path, h)

    /** `GET` served as a Server-Sent Event stream — see [EventSink]. */
    fun stream(path: String, h: (Call, EventSink) -> Unit) {
        // The handler is a placeholder that never runs; handle hands stream routes to the stream
        // function instead.
        routes.add(Route("GET", split(path), { Reply.Empty() }, h))
    }

    private fun route(method: String, path: String, h: suspend Call.(Call) -> Reply) {
        routes.add(Route(method, split(path), h))
    }

    // "/api/items/" becomes ["api", "items"] and "/" becomes [""]; patterns are not URL-decoded,
    // only request paths are.
    private fun split(path: String) = path.trim('/').split('/')

    // Called from start, so these routes are appended after any registered earlier and lose to an
    // earlier route with the same path and method.
    private fun loginRoutes(login: NetworkLogin) {
        // Maps a login outcome to a reply: OK returns the new session as JSON and relies on OK
        // entries carrying a non-null session; every other outcome becomes an ApiError that handle
        // turns into a translated problem body.
        fun entered(e: NetworkLogin.Entry): Reply = when (e.outcome) {
            NetworkLogin.Outcome.OK -> Reply.Text(
                Web.json.encodeToString(SessionDto(e.session!!)),
                "application/json; charset=utf-8",
                200,
            )
            NetworkLogin.Outcome.WRONG -> throw ApiError(401, "login_wrong")
            NetworkLogin.Outcome.WAIT -> throw ApiError(429, "login_wait")
            // The length here must match minLength and the hint below.
            NetworkLogin.Outcome.TOO_SHORT ->
                throw ApiError(400, "login_too_short", NetworkLogin.MIN_LENGTH)
            NetworkLogin.Outcome.ALREADY_SET,
            NetworkLogin.Outcome.NOT_SET,
            -> throw ApiError(409, "login_changed")
        }

        get("/api/login") {
            // Texts are fetched on each request, so a change of language shows up on the next
            // load; the first-run variants are used while no password is set.
            val t = texts()
            val set = login.passwordSet
            Reply.json(LoginDto(
                set,
                minLength = NetworkLogin.MIN_LENGTH,
                title = t.get(if (set) "login_title" else "login_first_title"),
                hint = t.get(if (set) "login_hint" else "login_first_hint", NetworkLogin.MIN_LENGTH),
                password = t.get("login_password"),
                repeat = t.get("login_repeat"),
                button = t.get(if (set) "login_enter" else "login_set"),
                mismatch = t.get("login_mismatch"),
                language = t.lang,
            ))
        }
        // This path and /api/login/first are in OPEN, so Guard lets them through without a
        // session.
        post("/api/login") {
            entered(login.enter(json<PasswordCommand>().password))
        }
        post("/api/login/first") {
            entered(login.first(json<PasswordCommand>().password))
        }
        post("/api/login/password") {
            // Uses the caller's secret (header or "t" query value) to identify the session. A
            // wrong current password gives 403 here, unlike the 401 from entered.
            val c = json<PasswordChange>()
            when (login.change(secret, c.password, c.next).outcome) {
                NetworkLogin.Outcome.OK -> Reply.Empty()
                NetworkLogin.Outcome.WRONG -> throw ApiError(403, "login_wrong")
                NetworkLogin.Outcome.WAIT -> throw ApiError(429, "login_wait")
                NetworkLogin.Outcome.TOO_SHORT ->
                    throw ApiError(400, "login_too_short", NetworkLogin.MIN_LENGTH)
                NetworkLogin.Outcome.ALREADY_SET,
                NetworkLogin.Outcome.NOT_SET,
                -> throw ApiError(409, "login_changed")
            }
        }
        post("/api/login/leave") {
            // Always answers with an empty reply, whatever leave does with the secret.
            login.leave(secret)
            Reply.Empty()
        }
    }

    // Order matters: routes are completed before the server starts taking requests, and the info
    // file is written only after start, with the port actually bound, which may differ from the
    // preferred one.
    fun start() {
        login?.let(::loginRoutes)
        // Every exchange is closed in finally, even after an IOException while writing a reply.
        server.createContext("/") { ex ->
            try {
                handle(ex)
            } catch (e: IOException) {
                // nothing more can be sent on this exchange
            } finally {
                ex.close()
            }
        }
        server.executor = pool
        server.start()
        info?.let {
            val dir = it.toAbsolutePath().parent
            if (dir != null) Files.createDirectories(dir)
            // With port 8123 the file holds {"port": 8123}.
            Files.writeString(it, """{"port": $port}""")
        }
    }

    fun stop() {
        // The info file goes first so no reader finds a port for a stopped server. server.stop(0)
        // does not wait for open exchanges, and shutdownNow interrupts pool threads, including
        // running stream handlers.
        info?.let { runCatching { Files.deleteIfExists(it) } }
        server.stop(0)
        pool.shutdownNow()
    }

    private fun handle(ex: HttpExchange) {
        // The raw path stays percent-encoded, so any path containing '%' fails the SAFE pattern in
        // serveStatic.
        val path = ex.requestURI.rawPath ?: "/"
        val api = path == "/api" || path.startsWith("/api/")
        val query = parseQuery(ex.requestURI.rawQuery)
        // The header wins over the "t" query parameter when both are present.
        val secret = ex.requestHeaders.getFirst(Web.TOKEN_HEADER) ?: query["t"]
        // Without a login only host, origin and token are checked; with one, the remote address,
        // session validity, open paths and machine names are also taken into account.
        val refused = if (login == null) {
            Guard.check(
                ex.requestHeaders.getFirst("Host"),
                ex.requestHeaders.getFirst("Origin"),
                port,
                secret,
                token,
                api,
            )
        } else {
            Guard.checkNetwork(
                ex.requestHeaders.getFirst("Host"),
                ex.requestHeaders.getFirst("Origin"),
                port,
                ex.remoteAddress.address,
                secret,
                token,
                login::valid,
                api,
                path in OPEN,
                names,
            )
        }
        // A non-null refused value is the HTTP status sent back.
        if (refused != null) return problem(ex, refused, "desktop_failed")
        if (!api) return serveStatic(ex, path)

        // Decoding happens after splitting, so "/api/f/a%2Fb" gives the parts ["api", "f", "a/b"]
        // rather than four segments.
        val parts = split(path).map { URLDecoder.decode(it, Charsets.UTF_8) }
        // A path that matches under other methods only gives 405; a path that matches nothing
        // gives 404.
        val matching = routes.filter { match(it.parts, parts) != null }
        val route = matching.firstOrNull { it.method == ex.requestMethod }
            ?: return problem(ex, if (matching.isEmpty()) 404 else 405, "desktop_failed")

        // Reading one byte past the limit shows an oversized body without buffering all of it.
        val body = ex.requestBody.readNBytes(MAX_BODY + 1)
        if (body.size > MAX_BODY) {
            // Drain the rest of the body, up to 256 MiB, before answering.
            val sink = ByteArray(64 * 1024)
            var drained = 0L
            // Draining stops at 256 MiB or end of stream, whichever comes first.
            while (drained < 256 * 1024 * 1024) {
                val n = ex.requestBody.read(sink)
                if (n < 0) break
                drained += n
            }
            return problem(ex, 413, "desktop_too_large")
        }
        // The match cannot be null here, because route was picked from the matching list.
        val call = Call(match(route.parts, parts)!!, query, body, secret)
        // A stream handler runs synchronously on this pool thread, and the exchange is closed in
        // start once it returns.
        route.stream?.let { return stream(ex, it, call) }
        val reply = try {
            // The call is passed both as receiver and as argument, so handlers can use either
            // form.
            runBlocking { route.handler(call, call) }
        } catch (e: ApiError) {
            // The error's arguments go into the translation, for example the minimum password
            // length.
            return problem(ex, e.status, e.key, *e.args)
        } catch (e: IllegalArgumentException) {
            return problem(ex, 400, "desktop_failed")
        } catch (e: Exception) {
            return problem(ex, 500, "desktop_failed")
        }
        // An empty reply sends length -1, meaning no body; a text reply adds its extra headers
        // first; bytes are always sent with 200.
        when (reply) {
            is Reply.Empty -> {
                common(ex)
                ex.sendResponseHeaders(reply.status, -1)
            }
            is Reply.Text -> {
                reply.headers.forEach { (name, value) -> ex.responseHeaders.add(name, value) }
                send(ex, reply.status, reply.contentType, reply.body.toByteArray())
            }
            is Reply.Bytes -> send(ex, 200, reply.contentType, reply.bytes)
        }
    }

    private fun stream(ex: HttpExchange, handler: (Call, EventSink) -> Unit, call: Call) {
        common(ex)
        ex.responseHeaders.add("Content-Type", "text/event-stream; charset=utf-8")
        // Length 0 makes the response chunked and open-ended, so events can be written until the
        // client goes away.
        ex.sendResponseHeaders(200, 0)
        val out = ex.responseBody
        // send writes "a\nb" under event "x" as "event: x\ndata: a\ndata: b\n\n", one data line
        // per input line, with a blank line ending the event.
        val sink = object : EventSink {
            private var open = true

            // Synchronized so that events and pings never interleave.
            @Synchronized override fun send(event: String, data: String): Boolean =
                write("event: $event\n" + data.lineSequence().joinToString("") { "data: $it\n" } + "\n")

            @Synchronized override fun ping() = write(": keep-alive\n\n")

            // Returns whether the stream is still open, so handlers can stop once the client has
            // disconnected.
            private fun write(text: String): Boolean {
                if (!open) return false
                try {
                    out.write(text.toByteArray())
                    out.flush()
                } catch (e: IOException) {
                    open = false // every later write returns false
                }
                return open
            }
        }
        handler(call, sink)
    }

    // Only GET is allowed, and "/" is served as index.html.
    private fun serveStatic(ex: HttpExchange, rawPath: String) {
        if (ex.requestMethod != "GET") return problem(ex, 405, "desktop_failed")
        val path = if (rawPath == "/") "/index.html" else rawPath
        // "/css/app.css" matches, with group 2 "css". "/../x.js" and "/a.b.js" fail the shape, and
        // an extension missing from TYPES gives 404.
        val contentType = SAFE.matchEntire(path)?.groupValues?.get(2)?.let { TYPES[it] }
            ?: return problem(ex, 404, "desktop_failed")
        // Resources are looked up on the classpath under /web.
        val bytes = WebServer::class.java.getResourceAsStream("/web$path")?.use { it.readBytes() }
            ?: return problem(ex, 404, "desktop_failed")
        // index.html: the dark stylesheet's default media query is swapped
        // for the current one.
        val body = if (path == "/index.html") bytes.decodeToString()
            .replace(DARK_LINK.format(Theme.SYSTEM.darkWhen), DARK_LINK.format(darkWhen())).toByteArray() else bytes
        send(ex, 200, contentType, body)
    }

    // If the translation fails, the key itself becomes the message.
    private fun problem(ex: HttpExchange, status: Int, key: String, vararg args: Any) {
        // A translation that throws falls back to the key itself.
        val message = runCatching { texts().get(key, *args) }.getOrDefault(key)
        send(ex, status, "application/json; charset=utf-8",
            Web.json.encodeToString(Web.Problem(key, message)).toByteArray())
    }

    private fun send(ex: HttpExchange, status: Int, contentType: String, bytes: ByteArray) {
        common(ex)
        ex.responseHeaders.add("Content-Type", contentType)
        // An empty body is sent with length -1 (no body), any other body with its exact length.
        ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        // use closes the response body once the bytes are written.
        if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) }
    }

    // Added to every reply, including problems and event streams.
    private fun common(ex: HttpExchange) {
        ex.responseHeaders.add("Cache-Control", "no-store")
        ex.responseHeaders.add("X-Content-Type-Options", "nosniff")
        ex.responseHeaders.add("Content-Security-Policy", CONTENT_POLICY)
        ex.responseHeaders.add("Referrer-Policy", "no-referrer")
    }

    // Pattern ["api", "items", "{id}"] against ["api", "items", "42"] gives {id=42}. A different
    // length or any literal mismatch gives null, and a pattern without parameters gives an empty
    // map, which still counts as a match.
    private fun match(pattern: List<String>, actual: List<String>): Map<String, String>? {
        if (pattern.size != actual.size) return null
        val params = mutableMapOf<String, String>()
        pattern.indices.forEach { i ->
            val p = pattern[i]
            when {
                p.startsWith("{") && p.endsWith("}") -> params[p.substring(1, p.length - 1)] = actual[i]
                p != actual[i] -> return null
            }
        }
        return params
    }

    private fun parseQuery(raw: String?): Map<String, String> =
        (raw ?: "").split('&').filter { it.isNotEmpty() }.associate {
            // "a=1&b&c=x=y" gives a→"1", b→"" and c→"x=y"; for a repeated key the last value wins.
            val (k, v) = (it.split('=', limit = 2) + "").take(2)
            URLDecoder.decode(k, Charsets.UTF_8) to URLDecoder.decode(v, Charsets.UTF_8)
        }

    companion object {
        /** Largest request body taken at all (21 MiB). */
        const val MAX_BODY = 21 * 1024 * 1024

        // The dark stylesheet link in index.html; %s is its media query.
        private const val DARK_LINK = """<link id="dark" rel="stylesheet" href="dark.css" media="%s">"""

        /**
         * Scripts, styles, images, fonts and connections are limited to the page's own origin, and
         * framing, base URLs and form targets are refused.
         */
        const val CONTENT_POLICY =
            "default-src 'self'; img-src 'self'; style-src 'self'; script-src 'self'; " +
                "connect-src 'self'; font-src 'self'; base-uri 'none'; form-action 'none'; " +
                "frame-ancestors 'none'"

        // Allow-list by shape, then by lookup: the path comes from the client.
        private val SAFE = Regex("^(/[A-Za-z0-9_-]+)+\\.([a-z0-9]+)$")
        /**
         * Also serves as the extension allow-list: serveStatic answers 404 for anything not
         * listed.
         */
        private val TYPES = mapOf(
            "html" to "text/html; charset=utf-8",
            "js" to "text/javascript; charset=utf-8",
            "css" to "text/css; charset=utf-8",
            "png" to "image/png",
            "svg" to "image/svg+xml",
            "ico" to "image/x-icon",
            "json" to "application/json; charset=utf-8",
            "woff2" to "font/woff2",
        )

        /** The login paths that are open without a session. */
        private val OPEN = setOf("/api/login", "/api/login/first")

        /**
         * Binds the preferred port or one of the next 20, else an
         * OS-assigned one; on every interface when [network] is set,
         * otherwise on 127.0.0.1 only.
         */
        private fun bind(preferred: Int, network: Boolean = false): HttpServer {
            // Built from literal bytes, so no name lookup takes place.
            val loopback = InetAddress.getByAddress("127.0.0.1", byteArrayOf(127, 0, 0, 1))
            // Preferred 8080 tries 8080 through 8100 and then 0 (any free port); the range is cut
            // off at 65535.
            val ports = if (preferred == 0) {
                listOf(0)
            } else {
                (preferred..minOf(preferred + 20, 65535)).toList() + 0
            }
            for (port in ports) {
                try {
                    return HttpServer.create(
                        if (network) InetSocketAddress(port) else InetSocketAddress(loopback, port),
                        0,
                    )
                } catch (e: IOException) {
                    // Not available: try the next one.
                }
            }
            // Reached only when every candidate port, including 0, fails to bind.
            throw IOException("no free port for the page")
        }

        /**
         * Reads the 64-hex-digit token from [file], or makes a new one of
         * 256 random bits and stores it there.
         */
        fun token(file: Path): String {
            // A missing or unreadable file gives null and leads to a new token; trim drops a
            // trailing newline.
            val existing = runCatching { Files.readString(file).trim() }.getOrNull()
            // The content must be exactly 64 lowercase hex digits; anything else, uppercase
            // included, is replaced.
            if (existing != null && existing.matches(Regex("[0-9a-f]{64}"))) {
                restrict(file)
                return existing
            }
            // 32 bytes give 64 hex digits, and "%02x" prints a negative Byte as two digits, so a
            // fresh token always passes the check above.
            val fresh = ByteArray(32).also { SecureRandom().nextBytes(it) }
                .joinToString("") { "%02x".format(it) }
            // Missing parent directories are created first, and any existing file is overwritten.
            file.toAbsolutePath().parent?.let { Files.createDirectories(it) }
            Files.writeString(file, fresh)
            restrict(file)
            return fresh
        }

        /** Owner-only permissions; failures are ignored. */
        private fun restrict(file: Path) {
            // On file systems without POSIX permissions the call throws and the file is left as it
            // is.
            runCatching { Files.setPosixFilePermissions(file, PosixFilePermissions.fromString("rw-------")) }
        }
    }
}
