/*
 * Exercises NetworkLogin through a running WebServer and on its own. The first test serves one api
 * route behind the login and walks the whole flow: refused without a session, the first password
 * set once, sessions opening the api, a wrong password refused, and one session leaving. The other
 * tests drive NetworkLogin with a clock they move by hand. They check the lockout that grows after
 * TRIES wrong entries, that a password change ends every other session, and which peer addresses
 * count as private.
 */
package galvinix.desktop.web

import galvinix.desktop.FileSecretStore
import galvinix.desktop.Texts
import galvinix.desktop.web.NetworkLogin.Outcome
import java.net.InetAddress
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.jupiter.api.io.TempDir

class NetworkLoginTest {
    @TempDir
    lateinit var dir: Path

    @Test
    fun `the first visitor sets the page password and a session opens the api`() {
        val file = dir.resolve("page-login")
        // Port 0 lets the system pick a free port, which is read back as server.port.
        val server = WebServer(0, "a".repeat(64), { Texts.forTag("en") },
            login = NetworkLogin(FileSecretStore(file)), names = emptySet())
        // The route echoes its path parameters as JSON, so a 200 with that body shows the call got
        // past the login.
        server.get("/api/hello/{name}") { call -> Reply.json(call.params) }
        server.start()
        val http = HttpClient.newHttpClient()
        // send sets the session header only when one is given; a missing body is sent as noBody.
        fun send(method: String, path: String, body: String? = null, session: String? = null): HttpResponse<String> {
            val request = HttpRequest.newBuilder(URI("http://127.0.0.1:${server.port}$path"))
                .method(method, body?.let { HttpRequest.BodyPublishers.ofString(it) } ?: HttpRequest.BodyPublishers.noBody())
            session?.let { request.header(Web.TOKEN_HEADER, it) }
            return http.send(request.build(), HttpResponse.BodyHandlers.ofString())
        }
        // Both the first-password and the login answers carry the new session in a "session"
        // field.
        fun session(r: HttpResponse<String>) = Web.json.parseToJsonElement(r.body()).jsonObject["session"]!!.jsonPrimitive.content
        try {
            assertEquals(401, send("GET", "/api/hello/you").statusCode())
            val form = send("GET", "/api/login")
            // The form reports that no password is set yet and that the minimum is 8, so "short",
            // with 5 characters, gets 400.
            assertTrue(form.body().contains("\"passwordSet\":false") && form.body().contains("\"minLength\":8"))
            assertEquals(400, send("POST", "/api/login/first", """{"password":"short"}""").statusCode())
            val first = send("POST", "/api/login/first", """{"password":"correct horse"}""")
            assertEquals(200, first.statusCode())
            // The password must not appear as written in the store file.
            assertFalse(Files.readString(file).contains("correct horse"))
            // Once a password is set, another first-password call gets 409.
            assertEquals(409, send("POST", "/api/login/first", """{"password":"other horse"}""").statusCode())

            val hello = send("GET", "/api/hello/you", session = session(first))
            assertEquals(200 to """{"name":"you"}""", hello.statusCode() to hello.body())
            val wrong = send("POST", "/api/login", """{"password":"wrong horse"}""")
            assertEquals(401 to "login_wrong", wrong.statusCode() to Web.json.decodeFromString<Web.Problem>(wrong.body()).error)
            val again = session(send("POST", "/api/login", """{"password":"correct horse"}"""))
            // Leaving ends only that session: it then gets 401, while the first session still gets
            // 200.
            assertEquals(204, send("POST", "/api/login/leave", session = again).statusCode())
            assertEquals(401, send("GET", "/api/hello/you", session = again).statusCode())
            assertEquals(200, send("GET", "/api/hello/you", session = session(first)).statusCode())
        } finally {
            server.stop()
        }
    }

    @Test
    fun `repeated wrong passwords lock the login out for longer each time`() {
        var now = 0L
        // The lambda is the clock, so the test moves time by changing now.
        val login = NetworkLogin(FileSecretStore(dir.resolve("page-login"))) { now }
        assertEquals(Outcome.NOT_SET, login.enter("password1").outcome)
        assertEquals(Outcome.OK, login.first("password1").outcome)
        repeat(NetworkLogin.TRIES) { assertEquals(Outcome.WRONG, login.enter("password2").outcome) }
        // Even the right password waits.
        assertEquals(Outcome.WAIT, login.enter("password1").outcome)
        now += 30_000
        // At 30 s one guess is let through again; being wrong, it starts a longer wait, so the
        // right password still waits at 60 s and gets in only at 90 s.
        assertEquals(Outcome.WRONG, login.enter("password2").outcome)
        now += 30_000
        assertEquals(Outcome.WAIT, login.enter("password1").outcome)
        now += 30_000
        val entry = login.enter("password1")
        assertEquals(Outcome.OK, entry.outcome)
        assertTrue(login.valid(entry.session!!))
        // A success starts the count anew.
        assertEquals(Outcome.WRONG, login.enter("password2").outcome)
        assertEquals(Outcome.OK, login.enter("password1").outcome)
    }

    @Test
    fun `a changed password ends every other session`() {
        val login = NetworkLogin(FileSecretStore(dir.resolve("page-login")))
        val mine = login.first("password1").session!!
        val other = login.enter("password1").session!!
        // The old password is checked before the new one's length; a wrong old password gives
        // WRONG whatever the new one is.
        assertEquals(Outcome.WRONG, login.change(mine, "password2", "password3").outcome)
        assertEquals(Outcome.TOO_SHORT, login.change(mine, "password1", "short").outcome)
        // The session that made the change stays valid and every other one ends.
        assertEquals(Outcome.OK, login.change(mine, "password1", "password3").outcome)
        assertTrue(login.valid(mine))
        assertFalse(login.valid(other))
        assertEquals(Outcome.WRONG, login.enter("password1").outcome)
        assertEquals(Outcome.OK, login.enter("password3").outcome)
    }

    @Test
    fun `only peers on this machine or a private network count as private`() {
        val private = listOf("127.0.0.1", "10.1.2.3", "172.16.0.9", "192.168.1.20", "169.254.3.4", "::1", "fe80::1", "fd12::1")
        val public = listOf("172.32.0.1", "100.64.0.1", "2001:db8::1")
        assertTrue(private.all { NetworkLogin.private(InetAddress.getByName(it)) })
        assertTrue(public.none { NetworkLogin.private(InetAddress.getByName(it)) })
    }
}
