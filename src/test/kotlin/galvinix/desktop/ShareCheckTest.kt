/*
 * Runs shareCheck on a temporary folder holding one MP3 book. On a program port it expects status
 * 64. On a free port, with a loopback network and an mDNS opener that does nothing, the callback
 * pairs a client using the run's code. The test then checks the summary line, status 0, and that
 * the throw-away data folder is deleted once shareCheck returns.
 */
package galvinix.desktop

import galvinix.app.share.ShareAddress
import galvinix.app.share.ShareClient
import galvinix.app.share.ShareNetwork
import galvinix.desktop.share.Mdns
import galvinix.desktop.share.MdnsOpener
import galvinix.harvest.AudioFiles
import java.net.InetAddress
import java.net.ServerSocket
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

class ShareCheckTest {
    @TempDir
    lateinit var dir: Path

    /**
     * Always answers the loopback address and never calls onChange; the returned closeable does
     * nothing.
     */
    private val loopback = object : ShareNetwork {
        override fun address(): InetAddress = InetAddress.getLoopbackAddress()

        override fun watch(onChange: () -> Unit) = AutoCloseable {}
    }

    /**
     * Each opened Mdns registers nothing, hears nothing and closes without effect.
     */
    private val silent = MdnsOpener {
        object : Mdns {
            override fun register(name: String, port: Int, attributes: Map<String, String>) {}

            override fun browse(heard: Mdns.Heard) {}

            override fun close() {}
        }
    }

    @Test
    fun `share-check shares a scanned folder with its code on its own port, then removes its data`() {
        Files.write(Files.createDirectories(dir.resolve("Book")).resolve("01.mp3"), AudioFiles.mp3Cbr())
        val lines = mutableListOf<String>()
        assertEquals(64, shareCheck(dir, PROGRAM_PORTS.first, lines::add))
        // Binding port 0 lets the system pick a free port; the socket is closed at once so
        // shareCheck can bind it.
        val port = ServerSocket(0).use { it.localPort }
        var data: Path? = null
        val status = shareCheck(dir, port, lines::add, network = loopback, mdns = silent) { run ->
            data = run.data
            assertEquals(port, run.port)
            val pair = """{"code":"${run.code}","device":"test"}""".toByteArray()
            // Pairing is a POST of the run's code to /pair on the run's host and port, and it must
            // answer 200.
            ShareClient(4_000, 6_000).open(ShareAddress(run.host, run.port), "POST", "/pair", body = pair).use { assertEquals(200, it.status) }
        }
        assertEquals(0, status)
        assertTrue("share-check: 1 books, throw-away data folder, announced on the network (mDNS)" in lines)
        assertFalse(Files.exists(data!!))
    }
}
