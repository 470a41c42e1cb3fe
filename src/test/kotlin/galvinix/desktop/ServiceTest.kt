/*
 * Tests the desktop serve command end to end. It prepares a data folder with the Cli (add, scan,
 * sync-folder) and starts a private D-Bus session daemon, where a panel connection registers as
 * the StatusNotifier watcher. Serve then runs on a background thread with a FakePort player, a
 * network that logs and fails every request, and no secrets. The test drives the loopback HTTP
 * API, the tray menu over D-Bus, a second Serve that hands over, and quit. asked, port and bus are
 * shared with the injected parts and with the AfterEach cleanup.
 */
package galvinix.desktop

import galvinix.app.covers.CoverFetcher
import galvinix.app.playback.FakePort
import galvinix.core.discover.Http
import galvinix.core.discover.HttpResponse
import galvinix.desktop.share.ShareParts
import galvinix.harvest.AudioFiles
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse.BodyHandlers
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.freedesktop.dbus.connections.impl.DBusConnectionBuilder
import org.freedesktop.dbus.interfaces.Introspectable
import org.freedesktop.dbus.types.UInt32
import org.freedesktop.dbus.types.Variant
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.io.TempDir

class ServiceTest {
    @TempDir
    lateinit var dir: Path

    /** The network as the look-ups see it: online, and every question is logged and goes unanswered. */
    private val asked = CopyOnWriteArrayList<String>()
    private val net = object : Net {
        override val http = object : Http {
            override fun get(url: String, headers: Map<String, String>) = HttpResponse(599, "").also { asked.add(url) }
            // Posts go through get, so they are logged the same way and their body is dropped.
            override fun post(url: String, headers: Map<String, String>, body: String) = get(url, headers)
        }
        // Every cover fetch comes back null.
        override val fetcher = object : CoverFetcher { override fun fetch(url: String) = null }
        override fun online() = true
    }
    private val port = FakePort()
    private val client = HttpClient.newHttpClient()
    /**
     * Holds the daemon process so stopBus can destroy it even when the test fails part-way.
     */
    private var bus: Process? = null

    @AfterEach
    fun stopBus() {
        bus?.destroy()
    }

    private fun call(s: Service, method: String, path: String, body: String = "", token: String? = s.server.token): Pair<Int, String> {
        val request = HttpRequest.newBuilder(URI("http://127.0.0.1:${s.server.port}$path"))
            .method(method, HttpRequest.BodyPublishers.ofString(body)).header("Content-Type", "application/json")
        token?.let { request.header("X-Galvinix-Token", it) }
        return client.send(request.build(), BodyHandlers.ofString()).let { it.statusCode() to it.body() }
    }

    @Test
    fun `serve answers the page's API over loopback, its tray's pause reaches the player and syncs, a second serve hands over, and it quits`() {
        val data = DataDir(dir.resolve("data"))
        val books = Files.createDirectories(dir.resolve("books/a"))
        Files.write(books.resolve("01.mp3"), AudioFiles.mp3Xing())
        val cli = Cli({})
        assertEquals(0, cli.run(listOf("--data", data.root.toString(), "add", books.parent.toString())))
        assertEquals(0, cli.run(listOf("--data", data.root.toString(), "scan")))
        assertEquals(0, cli.run(listOf("--data", data.root.toString(), "sync-folder", Files.createDirectories(dir.resolve("sync")).toString())))

        // The session bus the build names (pom.xml), with a stand-in panel as the watcher.
        val daemon = ProcessBuilder("dbus-daemon", "--session", "--nofork", "--print-address=1",
            "--address=" + System.getenv("DBUS_SESSION_BUS_ADDRESS")).start().also { bus = it }
        val panel = DBusConnectionBuilder.forAddress(daemon.inputStream.bufferedReader().readLine()).withShared(false).build()
        // Receives the service names that the tray registers with the watcher; it is polled once
        // the sync has happened.
        val items = LinkedBlockingQueue<String>()
        panel.requestBusName(SniTray.WATCHER)
        panel.exportObject("/StatusNotifierWatcher", object : StatusNotifierWatcher {
            override fun RegisterStatusNotifierItem(service: String) { items.add(service) }
            override fun getObjectPath() = "/StatusNotifierWatcher"
        })

        // block completes this with the Service and then waits for quit, so the thread stays
        // inside Serve until s.quit is called.
        val running = CompletableFuture<Service>()
        val lines = CopyOnWriteArrayList<String>()
        val first = thread {
            Serve.run(data, false, { lines.add(it) },
                service = {
                    Service(it, port = { _, _ -> port }, net = { net }, share = { ShareParts.local() },
                        secrets = { NoSecrets }, out = { line -> lines.add(line) })
                },
                block = { s -> running.complete(s); s.awaitQuit() }, started = {})
        }
        // Fails the test if Serve is not up within 30 s.
        val s = running.get(30, TimeUnit.SECONDS)
        try {
            assertContains(lines, "Galvinix is running: http://127.0.0.1:${s.server.port}/")
            // Without the token header the API answers 401.
            assertEquals(401, call(s, "GET", "/api/library", token = null).first)
            val (status, library) = call(s, "GET", "/api/library")
            assertEquals(200, status)
            // Takes the first book key, 16 lowercase hex digits, from the library JSON; !! fails
            // the test if there is none.
            val key = Regex("\"key\":\"([0-9a-f]{16})\"").find(library)!!.groupValues[1]
            assertContains(library, "The Title")

            assertEquals(200, call(s, "POST", "/api/player/play", """{"bookKey":"$key"}""").first)
            assertTrue(port.isPlaying)
            assertEquals(1, port.items.size)
            // The sync at start, then one when the tray's pause reaches the player.
            waitFor { s.app.settings.lastSync != null }
            val started = s.app.settings.lastSync!!.at
            val item = items.poll(5, TimeUnit.SECONDS)!!
            // The icon and the menu's theme path go out with the types the panels read.
            val itemXml = panel.getRemoteObject(item, SniTray.ITEM_PATH, Introspectable::class.java).Introspect()
            assertContains(itemXml, """name="IconPixmap" type="a(iiay)"""")
            val menuXml = panel.getRemoteObject(item, SniTray.MENU_PATH, Introspectable::class.java).Introspect()
            assertContains(menuXml, """name="IconThemePath" type="as"""")
            // The menu offers Pause once the book plays; its click goes through Service.command.
            val menu = panel.getRemoteObject(item, SniTray.MENU_PATH, DBusMenu::class.java)
            // The lookup is repeated rather than stored, because the Pause entry only appears once
            // the playing state reaches the menu. It matches the label against the localized
            // player_pause text.
            val pause = {
                menu.GetGroupProperties(emptyList(), listOf("label"))
                    .firstOrNull { it.properties["label"]?.value == s.app.texts()["player_pause"] }
            }
            waitFor { pause() != null }
            // Sends a click event with empty data and timestamp 0 to the Pause entry's id.
            menu.Event(pause()!!.id, "clicked", Variant(""), UInt32(0))
            waitFor { !port.isPlaying }
            // A sync later than the start-up sync shows that the pause triggered one.
            waitFor { s.app.settings.lastSync!!.at > started }

            // The cover search goes out through the injected network.
            val (searched, hits) = call(s, "POST", "/api/books/$key/covers/search", """{"query":"The Title"}""")
            assertEquals(200, searched)
            assertContains(hits, "\"hits\":[]")
            // The search returned no hits, yet requests reached the injected Http.
            assertTrue(asked.isNotEmpty())

            // A second serve on the same data folder opens the running one.
            var opened: String? = null
            // With true, a second Serve on the same data folder returns 0 and passes the running
            // server's URL to browser.
            assertEquals(0, Serve.run(data, true, {}, browser = { opened = it }))
            assertEquals(s.url, opened)
        } finally {
            // Calling quit twice checks that a repeated quit does no harm.
            s.quit()
            s.quit()
            // The join is bounded at 10 s; the assert below then fails if the thread is still in
            // Serve.
            first.join(10_000)
            panel.disconnect()
        }
        assertFalse(first.isAlive)
        // After quit, the data folder's server entry no longer exists.
        assertTrue(Files.notExists(data.server))
    }

    /**
     * Polls check every 20 ms and fails with "timed out" once 10 s have passed.
     */
    private fun waitFor(check: () -> Boolean) {
        val until = System.currentTimeMillis() + 10_000
        while (!check()) {
            assertTrue(System.currentTimeMillis() < until, "timed out")
            Thread.sleep(20)
        }
    }
}
