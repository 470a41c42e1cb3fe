/*
 * Tests ShareClient against a local HTTPS server that presents a freshly created ShareIdentity.
 * The server's audio handler checks the bearer token first. It then serves one file, whole or as a
 * byte range, or, on the stall path, sends part of the file and blocks on a latch. The at helper
 * builds a ShareAddress that pins the identity's fingerprint and token t1. The tests cover a range
 * read, a fingerprint mismatch, closing during a blocked read, and audio URIs.
 */
package galvinix.app.share

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Instant
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue

class ShareClientTest {
    private val identity = ShareIdentity.create("galvinix", Instant.now())
    /**
     * Byte i holds i as a byte, wrapping at 256, so any slice can be checked against its position.
     */
    private val file = ByteArray(1000) { it.toByte() }
    /**
     * Holds the stall handler until stop releases it.
     */
    private val stalled = CountDownLatch(1)

    /** A sharer's audio route on 127.0.0.1, serving [file] as book "a b", file 2, to token "t1". */
    private val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        // The identity as the sharer would read it back from its secrets.
        httpsConfigurator = HttpsConfigurator(ShareIdentity.decode(identity.encode()).sslContext())
        // "bytes=100-199" becomes ["100", "199"], and no Range header gives null.
        createContext("/audio/") { ex ->
            val range = ex.requestHeaders.getFirst("Range")?.removePrefix("bytes=")?.split('-')
            when {
                // The token is checked before the path, so a wrong token gets 403 on any path.
                ex.requestHeaders.getFirst("Authorization") != "Bearer t1" -> ex.sendResponseHeaders(403, -1)
                // This is matched before the 404 check, because it is not the served file's path.
                ex.requestURI.path == "/audio/stall/0" -> {
                    // Ten bytes of a thousand, then nothing until the test ends.
                    ex.sendResponseHeaders(200, file.size.toLong())
                    ex.responseBody.write(file, 0, 10)
                    ex.responseBody.flush()
                    // Blocks until the latch opens or 10 seconds pass.
                    stalled.await(10, TimeUnit.SECONDS)
                }
                // requestURI.path is decoded, so a client's encoded space arrives here as a plain
                // space.
                ex.requestURI.path != "/audio/a b/2" -> ex.sendResponseHeaders(404, -1)
                range == null -> {
                    ex.sendResponseHeaders(200, file.size.toLong())
                    ex.responseBody.write(file)
                }
                else -> {
                    // For 100-199 this sets "bytes 100-199/1000", a length of 100, and writes
                    // file[100..199].
                    val (from, to) = range.map(String::toInt)
                    ex.responseHeaders.set("Content-Range", "bytes $from-$to/${file.size}")
                    ex.sendResponseHeaders(206, (to - from + 1).toLong())
                    ex.responseBody.write(file, from, to - from + 1)
                }
            }
            // Ends the exchange on every branch.
            ex.close()
        }
        // Port 0 takes a free port, which at reads back from server.address.
        start()
    }

    private val client = ShareClient(4_000, 6_000)

    /**
     * By default the address pins this server's own certificate and the token the handler accepts.
     */
    private fun at(fingerprint: String = ShareIdentity.fingerprint(identity.certificate), token: String = "t1") =
        ShareAddress("127.0.0.1", server.address.port, fingerprint, token)

    @AfterTest
    fun stop() {
        // The latch is released before stop, so a handler still waiting can return.
        stalled.countDown()
        server.stop(0)
    }

    @Test
    fun `a range of a shared file comes from the pinned sharer`() {
        // use closes the response after the checks.
        client.audio(at(), "a b", 2, "bytes=100-199", false).use {
            assertEquals(206, it.status)
            assertEquals("bytes 100-199/1000", it.headers["Content-Range"])
            // 199 - 100 + 1 = 100 bytes; copyOfRange excludes 200.
            assertEquals("100", it.headers["Content-Length"])
            assertEquals(file.copyOfRange(100, 200).toList(), it.body.readBytes().toList())
        }
    }

    @Test
    fun `another certificate is not the library`() {
        // A second identity has another certificate, so its fingerprint cannot match the server's.
        val other = ShareIdentity.fingerprint(ShareIdentity.create("galvinix", Instant.now()).certificate)
        assertFailsWith<ShareFailure.NotTheLibrary> { client.audio(at(fingerprint = other), "a b", 2, null, false) }
    }

    @Test
    fun `closing ends a read that waits, so a cut stream lets go at once`() {
        // With 30_000 as the second value, only closing can end the read within the 5 s checked
        // below.
        val stream = ShareClient(4_000, 30_000).audio(at(), "stall", 0, null, false)
        // These are the ten bytes the stall handler sent.
        assertEquals(10, stream.body.readNBytes(10).size)
        val started = System.nanoTime()
        // Closes the stream from another thread while this one blocks in read.
        thread { Thread.sleep(200); stream.close() }
        // The read ends, by an error or as the end of the stream, long before its 30 s time-out.
        assertTrue(runCatching { stream.body.read(ByteArray(100)) }.getOrDefault(-1) == -1)
        assertTrue(System.nanoTime() - started < TimeUnit.SECONDS.toNanos(5))
    }

    @Test
    fun `an audio link names its library and nothing else is relayed`() {
        // Library "lib 1", path "a/b", file 3.
        val uri = client.audioUri("lib 1", "a/b", 3)
        assertEquals("lib 1", client.audioLibrary(uri))
        // The relay finds the path after the first 8 characters.
        assertEquals("/audio/a%2Fb/3", uri.substring(uri.indexOf('/', 8)))
        // A URI that is not a share audio link names no library.
        assertNull(client.audioLibrary("file:///books/a.mp3"))
    }
}
