/*
 * Starts a DesktopApp in the temp folder with playback off, and a WebServer on a free port. Both
 * are lazy, so a test can set net before first use, and both close after each test. Tests send
 * PUTs with the server's token to check settings validation and clamping. They pick a folder
 * through /api/roots/pick until the new-library question appears, watch the event stream for the
 * names the page listens for, check that failures on app.scope reach System.err, and check which
 * descriptions may be chosen.
 */
package galvinix.desktop.web

import galvinix.app.data.BookEntity
import galvinix.app.data.DescriptionEntity
import galvinix.app.library.DownloadQuestion
import galvinix.app.library.NewLibraryState
import galvinix.core.discover.sources.DefaultSources
import galvinix.desktop.DataDir
import galvinix.desktop.DesktopApp
import galvinix.desktop.JdkNet
import galvinix.desktop.Net
import galvinix.desktop.NoSecrets
import galvinix.desktop.share.ShareParts
import galvinix.harvest.AudioFiles
import galvinix.standin.OpenLibraryStandIn
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.io.TempDir

/** The settings routes and the event stream as Service joins them to a [DesktopApp], over 127.0.0.1. */
class WebApiTest {
    @TempDir
    lateinit var dir: Path

    /** The folder that the native dialog picks. */
    @TempDir
    lateinit var folder: Path

    /**
     * Stays null unless a test sets it before it first touches app or server.
     */
    private var net: Net? = null
    private val app by lazy { DesktopApp(DataDir(dir), canPlay = false, net = net, secrets = NoSecrets, share = ShareParts.local()) }
    private val server by lazy {
        // The lambda hands back the temp folder as the folder the dialog chose.
        WebServer(0, "a".repeat(64), { app.texts() }).apply { settingsApi(app) { folder }; start() }
    }

    @AfterTest
    fun close() {
        server.stop()
        app.close()
    }

    /**
     * Sends the server's token and returns only the status, discarding the body.
     */
    private fun put(path: String, body: String): Int = HttpClient.newHttpClient().send(
        HttpRequest.newBuilder(URI("http://127.0.0.1:${server.port}$path"))
            .header(Web.TOKEN_HEADER, server.token).header("Content-Type", "application/json")
            .PUT(HttpRequest.BodyPublishers.ofString(body)).build(),
        HttpResponse.BodyHandlers.discarding(),
    ).statusCode()

    @Test
    fun `settings PUTs change only the sent fields, clamp playback, keep the queue out and switch settings sync on`() {
        // 5.0 is above the highest speed allowed, so it is answered 204 and stored clamped at 2.0.
        assertEquals(204, put("/api/settings/playback", """{"defaultSpeed": 5.0}"""))
        assertEquals(2.0f, app.settings.playback.value.defaultSpeed)
        // The book queue cannot be set through this PUT, so the request gets 400.
        assertEquals(400, put("/api/settings/playback", """{"bookQueue": []}"""))
        assertEquals(204, put("/api/settings/app", """{"recentShown": 4}"""))
        assertEquals(4, app.settings.app.value.recentShown)
        // A field of the wrong type gets 400.
        assertEquals(400, put("/api/settings/app", """{"recentShown": "many"}"""))
        // No other device's settings wait in a folder, so the switch simply comes on.
        assertEquals(204, put("/api/settings/app", """{"syncSettings": true}"""))
        assertTrue(app.settings.app.value.syncSettings && app.settings.settingsChosen)
    }

    @Test
    fun `a first library folder waits for its scan and then asks whether to download`() {
        Files.writeString(dir.resolve("catalogue.json"), """{"works": [{"key": "/works/OL1W", "title": "Book Title", "authors": ["An Author"]}]}""")
        val standIn = OpenLibraryStandIn.start(dir.resolve("catalogue.json"))
        // Sources read their address from this property, so lookups go to the local catalogue
        // server on its port.
        System.setProperty(DefaultSources.ADDRESS, "http://127.0.0.1:${standIn.address.port}")
        // Set before server is first touched, so the lazy app is built with this net.
        net = JdkNet(DataDir(dir))
        // The one file is an M4B whose tags name "Book Title" by "An Author", matching the single
        // work in the catalogue.
        Files.write(folder.resolve("Book.m4b"), AudioFiles.m4b())
        try {
            val pick = HttpRequest.newBuilder(URI("http://127.0.0.1:${server.port}/api/roots/pick"))
                .header(Web.TOKEN_HEADER, server.token).POST(HttpRequest.BodyPublishers.noBody()).build()
            assertEquals(200, HttpClient.newHttpClient().send(pick, HttpResponse.BodyHandlers.discarding()).statusCode())
            // The scan runs in the background, so the test waits up to 20 s for the state to reach
            // ASKING.
            runBlocking { withTimeout(20_000) { app.settings.newLibrary.first { it == NewLibraryState.ASKING } } }
            // Covers are asked first, for the one identified book.
            assertEquals(DownloadQuestion(DownloadQuestion.Kind.COVERS, 1), runBlocking { app.newLibrary.question() })
        } finally {
            standIn.stop(0)
            // Cleared in finally, so later tests are not pointed at the stopped server.
            System.clearProperty(DefaultSources.ADDRESS)
        }
    }

    @Test
    fun `prefs and book changes reach the page under the event names it listens for`() {
        val events = Events(app, keepAliveMs = 200).apply { start(app.scope) }
        val seen = LinkedBlockingQueue<String>()
        // handle blocks while the stream is open, so it runs on its own thread, and the sink
        // queues each event name.
        val stream = thread {
            events.handle(object : EventSink {
                override fun send(event: String, data: String) = seen.add(event)
                override fun ping() = true
            })
        }
        // The collectors start on their own threads, so a change is made again until one is heard.
        fun heard(name: String, change: suspend (Int) -> Unit) =
            (1..20).any { i -> runBlocking { change(i) }; generateSequence { seen.poll(500, TimeUnit.MILLISECONDS) }.any { it == name } }
        // i % 10 makes each try a different value from the one before, so every try is a real
        // change.
        assertTrue(heard("settings") { i -> app.settings.updateApp { it.copy(recentShown = i % 10) } })
        assertTrue(heard("library") { i -> app.repo.markRead("k1", app.settings.deviceId, i.toLong()) })
        events.close()
        // close ends handle, and join waits up to 20 s for its thread.
        stream.join(20_000)
    }

    @Test
    fun `work launched on the app's scope that fails is printed, not lost`() {
        val err = ByteArrayOutputStream()
        val was = System.err
        // System.err is replaced by a buffer with autoflush, and restored in finally even if the
        // launch throws.
        System.setErr(PrintStream(err, true, Charsets.UTF_8))
        try {
            // join waits for the failed job to finish, so its error has been printed before the
            // buffer is read.
            runBlocking { app.scope.launch { error("the launched work failed") }.join() }
        } finally {
            System.setErr(was)
        }
        assertContains(err.toString(Charsets.UTF_8), "the launched work failed")
    }

    @Test
    fun `the page may choose every description that the PUT accepts`() {
        val book = BookEntity("k1", 1, "Book", "folder", "Book", fileDescription = "From the tags.")
        // The book has a description from its file and one downloaded description, but no custom
        // text, so only the custom option cannot be chosen.
        val options = descriptionOptions(app.texts(), book, listOf(DescriptionEntity(7, "k1", "downloaded", "Found online.")), null)
        // Files, saved, custom (nothing written yet) and none, in that order.
        assertEquals(listOf(true, true, false, true), options.map { it.canChoose })
    }
}
