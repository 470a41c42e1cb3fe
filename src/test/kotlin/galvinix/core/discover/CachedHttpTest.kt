/*
 * Runs a local HttpServer that echoes the method, URI and User-Agent and counts requests.
 * CachedHttp over JdkHttp must answer a repeated GET from its cache folder, while 500 answers and
 * POSTs reach the server every time.
 */
package galvinix.core.discover

import com.sun.net.httpserver.HttpServer
import galvinix.discover.JdkHttp
import java.net.InetSocketAddress
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import org.junit.jupiter.api.io.TempDir

class CachedHttpTest {
    @TempDir
    lateinit var dir: Path

    @Test
    fun `answers are kept and served again, failures and posts are not, and a closed port is no answer`() {
        var asked = 0
        // Port 0 lets the system choose a free port, which is read back from server.address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex ->
                asked++
                val body = "${ex.requestMethod} ${ex.requestURI} ${ex.requestHeaders.getFirst("User-Agent")}".toByteArray()
                ex.sendResponseHeaders(if (ex.requestURI.path == "/broken") 500 else 200, body.size.toLong())
                ex.responseBody.use { it.write(body) }
            }
            start()
        }
        try {
            val base = "http://127.0.0.1:${server.address.port}"
            val http = CachedHttp(JdkHttp("agent"), dir.resolve("cache"))
            repeat(2) { assertEquals(HttpResponse(200, "GET /book agent"), http.get("$base/book", emptyMap())) }
            repeat(2) { assertEquals(500, http.get("$base/broken", emptyMap()).status) }
            repeat(2) { assertEquals("POST /book agent", http.post("$base/book", emptyMap(), "{}").body) }
            // One cached GET, two 500 answers and two POSTs make five requests.
            assertEquals(5, asked)
            // Other headers are another question.
            http.get("$base/book", mapOf("Accept-Language" to "de"))
            assertEquals(6, asked)
        } finally {
            server.stop(0)
        }
        // Once the server is stopped the port refuses connections, and JdkHttp reports that as
        // status 599 instead of throwing.
        assertEquals(599, JdkHttp("agent").get("http://127.0.0.1:${server.address.port}/gone", emptyMap()).status)
    }
}
