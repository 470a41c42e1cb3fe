package galvinix.desktop

import galvinix.desktop.web.backupApi
import galvinix.desktop.web.bookmarksApi
import galvinix.desktop.web.coversApi
import galvinix.desktop.web.descriptionsApi
import galvinix.desktop.web.Events
import galvinix.desktop.web.eventsApi
import galvinix.desktop.web.FilePicker
import galvinix.desktop.web.FolderPicker
import galvinix.desktop.web.identifyApi
import galvinix.desktop.web.librariesApi
import galvinix.desktop.web.libraryApi
import galvinix.desktop.web.notesApi
import galvinix.desktop.web.playerApi
import galvinix.desktop.web.queueApi
import galvinix.desktop.web.settingsApi
import galvinix.desktop.web.sharingApi
import galvinix.desktop.web.statsApi
import galvinix.desktop.web.Thumbs
import galvinix.desktop.web.topRowApi
import galvinix.desktop.web.WebServer
import java.awt.Desktop
import java.net.URI
import java.nio.file.Files
import java.util.Locale

/**
 * Headless launch: run the local server and, if asked, open the web library
 * in the default browser, with no window at all.
 *
 * [run] takes the single-instance lock first. If another copy already holds
 * it, the open request goes to that copy instead of starting a second server.
 */
object Serve {
    fun run(
        data: DataDir,
        openBrowser: Boolean,
        out: (String) -> Unit,
        browser: (String) -> Unit = ::openInBrowser,
        network: Network? = null,
        service: (DataDir) -> Service = { Service(data = it, browser = browser, network = network, out = out) },
        block: (Service) -> Unit = { it.awaitQuit() },
        // Signals a launcher that the server is up.
        started: () -> Unit = StartSignal.launcher::say,
    ): Int {
        val instance = SingleInstance(data.root)
        if (!instance.acquire()) {
            // Already running: hand the open request to the copy that is, using
            // the port and token it recorded.
            val port = runCatching {
                // Takes the first "port": digits in the record. A missing file or no match makes
                // !! throw, so port is null.
                Regex("\"port\"\\s*:\\s*(\\d+)").find(Files.readString(data.server))!!.groupValues[1].toInt()
            }.getOrNull()
            val token = runCatching { Files.readString(data.token).trim() }.getOrNull()
            // Both a port and a non-blank token are needed to reach the running copy. Without
            // openBrowser this just returns 0.
            if (port != null && !token.isNullOrEmpty()) {
                if (openBrowser) browser(Service.pageUrl(port, token))
                return 0
            }
            out(Texts.forTag(Locale.getDefault().toLanguageTag()).get("serve_not_up"))
            // Exit code 2 means another copy holds the lock but its port or token could not be
            // read.
            return 2
        }
        val s = service(data)
        try {
            // Clear any record a previous copy left behind before this one starts.
            runCatching { Files.deleteIfExists(data.server) }
            s.start()
            // Lets a signal still stop the server. quit can then run both here and in the finally
            // block.
            Runtime.getRuntime().addShutdownHook(Thread { s.quit() })
            val line =
                if (s.onNetwork) s.app.texts().get("serve_running_network", s.server.port)
                else s.app.texts().get("serve_running", "http://127.0.0.1:${s.server.port}/")
            out(line)
            if (openBrowser) s.open()
            // The listener is up, so tell whoever launched us.
            started()
            block(s)
        } finally {
            s.quit()
            // The lock is released after quit, so a new copy cannot start while this server is
            // still stopping.
            instance.release()
        }
        return 0
    }
}

/**
 * Register the complete route table onto this server, so every caller gets
 * the same API.
 */
fun WebServer.allRoutes(
    app: DesktopApp,
    picker: FolderPicker,
    events: Events,
    files: FilePicker = FilePicker { _, _ -> null },
) {
    // The fetcher is looked up on each call, so a later change to app.net is seen. identifyApi and
    // coversApi share this one Thumbs.
    val thumbs = Thumbs({ app.net?.fetcher })
    libraryApi(app)
    playerApi(app)
    settingsApi(app, picker)
    backupApi(app, picker, files)
    statsApi(app)
    topRowApi(app)
    bookmarksApi(app)
    eventsApi(events)
    identifyApi(app, thumbs)
    coversApi(app, thumbs)
    descriptionsApi(app)
    sharingApi(app)
    librariesApi(app)
    queueApi(app)
    notesApi(app)
}

fun openInBrowser(url: String) {
    // Any throw, such as a headless AWT or an unsupported browse action, counts as not opened.
    val opened = runCatching { Desktop.getDesktop().browse(URI(url)) }.isSuccess
    if (!opened) {
        // No AWT desktop (a headless box) or a refused launch: fall back to the
        // platform opener, and never let that take the server down.
        runCatching {
            // A missing os.name becomes "", which picks xdg-open. The process is started and never
            // waited on.
            ProcessBuilder(browserCommand(System.getProperty("os.name") ?: "", url)).start()
        }
    }
}

/** The platform's "open this URL" command. */
fun browserCommand(os: String, url: String): List<String> = when {
    os.startsWith("Windows") -> listOf("rundll32", "url.dll,FileProtocolHandler", url)
    // For example, "Mac OS X" gives ["open", url].
    os.startsWith("Mac") -> listOf("open", url)
    else -> listOf("xdg-open", url)
}
