package galvinix.desktop

import galvinix.app.playback.PlayerPort
import galvinix.desktop.player.FxPlayer
import galvinix.desktop.share.ShareParts
import galvinix.desktop.web.Events
import galvinix.desktop.web.FilePicker
import galvinix.desktop.web.FolderPicker
import galvinix.desktop.web.NetworkLogin
import galvinix.desktop.web.PageFolders
import galvinix.desktop.web.SystemFilePicker
import galvinix.desktop.web.SystemFolderPicker
import galvinix.desktop.web.WebServer
import galvinix.desktop.web.playerDto
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * Runs the app, its web page and, optionally, the tray icon.
 *
 * With [network] set, the page is served for the network instead: the player is not started,
 * the page asks for a login, only the given folders are offered, and no native file picker is used.
 * The two hooks [startPlayer] and [stopPlayer] bring the player up and down around the service.
 */
class Service internal constructor(
    private val data: DataDir,
    private val browser: (String) -> Unit = ::openInBrowser,
    private val port: ((() -> Unit, (String) -> Unit) -> PlayerPort)? = null,
    private val withTray: Boolean = true,
    private val picker: FolderPicker = SystemFolderPicker(),
    private val filePicker: FilePicker = SystemFilePicker(),
    private val out: (String) -> Unit = {},
    private val net: (DataDir) -> Net = ::JdkNet,
    private val secrets: (DataDir) -> SecretStore = SecretStore::forSystem,
    private val share: (DataDir) -> ShareParts = ShareParts::forSystem,
    private val startPlayer: () -> Unit = FxPlayer::startup,
    private val stopPlayer: () -> Unit = FxPlayer::shutdown,
    /** Non-null turns this into the network server: the folders to serve, and the page login. */
    private val network: Network? = null,
) {
    /** The running app; set by [start]. */
    lateinit var app: DesktopApp
        private set

    lateinit var server: WebServer
        private set

    private lateinit var events: Events
    private var tray: Tray? = null

    private val stopped = CountDownLatch(1)
    private val quitting = AtomicBoolean()

    /** Whether [start] started the player, so [quit] stops it again. */
    private var playerStarted = false

    /**
     * The address a browser is pointed at. The token is a URL fragment, which the browser never
     * sends to the server.
     */
    val url: String get() = pageUrl(server.port, server.token)

    /** True when this is the network server. */
    val onNetwork: Boolean get() = network != null

    /** Boot the player, then the app, the page and the tray. Returns once we are listening. */
    fun start() {
        // The player is started only for a local server with no injected port. A failed start is
        // swallowed and leaves this false, so quit never calls stopPlayer for a player that never
        // came up.
        playerStarted = port == null && network == null && runCatching(startPlayer).isSuccess

        // If this system cannot keep the page's password safe, starting fails.
        val login = network?.let { NetworkLogin(FileSecretStore(data.pageLogin)) }
        if (login != null && !login.usable) {
            error("this system cannot protect the page's password")
        }

        // In canPlay, && binds tighter than ||. Playing is on for an injected port off the
        // network, or when the player was started here.
        app = DesktopApp(
            data,
            port = port,
            canPlay = port != null && network == null || playerStarted,
            net = net(data),
            secrets = if (network != null) NoSecrets else secrets(data),
            share = share(data),
        )
        if (!app.playback.canPlay) {
            out(app.texts().get("desktop_no_player"))
            // runBlocking makes searching off before the server starts taking requests.
            runBlocking { app.sharing.store.setSearching(false) }
        }
        val prefs = app.settings.app.value
        val token = WebServer.token(data.token)
        server = WebServer(
            prefs.port, token, { app.texts() }, data.server,
            darkWhen = { Theme.parse(app.settings.app.value.theme).darkWhen },
            login = login,
            // The network server offers only its configured folders to the page.
            pageFolders = network?.let { PageFolders(it.folders) },
        )

        events = Events(app)
        events.start(app.scope)

        server.allRoutes(
            app, picker, events,
            // On the network there is no local file picker; requests for one get no file back.
            files = if (network != null) FilePicker { _, _ -> null } else filePicker,
        )
        server.start()

        // The tray mirrors playback and the app settings.
        if (withTray) {
            // The tray is kept even when show() fails, so quit still calls remove() and the update
            // collectors still run.
            val made = Tray(TrayModel { app.texts() }, ::command)
            if (!made.show()) out(app.texts().get("serve_no_tray"))
            tray = made
            app.scope.launch { app.playback.controller.state.collect { made.update(playerDto(app, app.texts(), it)) } }
            app.scope.launch { app.settings.app.collect { made.update(playerDto(app)) } }
        }

        app.jobs.started()
        app.scope.launch { app.sharing.resume() }
    }

    /** Runs a tray menu command by its id. */
    fun command(id: String) {
        // Unknown ids are ignored.
        when (id) {
            "forward" -> app.scope.launch { app.playback.on { if (it.state.value.bookKey != null) it.skipForward() } }
            "back" -> app.scope.launch { app.playback.on { if (it.state.value.bookKey != null) it.skipBack() } }
            "open" -> open()
            "play" -> app.scope.launch {
                // playPause toggles, so the guard turns it into play only. It does nothing with no
                // book or while already playing.
                app.playback.on { if (it.state.value.bookKey != null && !it.state.value.isPlaying) it.playPause() }
            }
            // Quit on a thread of its own.
            "quit" -> Thread({ quit() }, "quit").start()
            "pause" -> app.scope.launch { app.playback.on { if (it.state.value.isPlaying) it.pause() } }
        }
    }

    /** Opens the page in the browser. */
    fun open() {
        browser(url)
    }

    /** Stop everything and hand the player back, so the process can exit. Idempotent, any thread. */
    fun quit() {
        // Only the first caller runs the teardown. Later callers block on the latch until it has
        // finished, so none returns early.
        if (!quitting.compareAndSet(false, true)) {
            // Another thread is already quitting; wait until it is done.
            stopped.await()
            return
        }
        // Each step is wrapped so one failure cannot skip the rest or the countDown. This also
        // covers quit before start, when lateinit fields throw.
        runCatching { events.close() }
        runCatching { server.stop() }
        runCatching { tray?.remove() }
        runCatching { app.close() }
        // The player is stopped last, after the app using it is closed.
        if (playerStarted) runCatching(stopPlayer)
        // Releases awaitQuit and any concurrent quit callers.
        stopped.countDown()
    }

    /** Block until [quit] has finished. */
    fun awaitQuit() = stopped.await()

    companion object {
        /** The address for a server on this machine at [port], carrying [token]. */
        fun pageUrl(port: Int, token: String): String =
            "http://127.0.0.1:$port/#t=$token"
    }
}
