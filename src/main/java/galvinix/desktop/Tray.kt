package galvinix.desktop

import galvinix.desktop.web.PlayerDto
import java.nio.file.Files
import java.nio.file.Path

/**
 * The facade the caller - and **only** the caller - ever touches. It owns *which* way of being in the
 * tray is in use; the two ways (a status-notifier item over D-Bus, or AWT's SystemTray) implement the tiny
 * [TrayBackend] seam and [Tray] picks one.
 *
 * **[show] tells the truth**: on Linux with a session bus the D-Bus item is tried first, and only when it
 * reports itself shown is the AWT tray skipped. Otherwise the AWT tray is tried, and false means neither is
 * on screen, so the caller keeps the window visible.
 *
 * Every backend call is fenced. The tray is an enhancement to a player that must stay usable: a backend
 * that throws becomes "not shown", and the caller behaves exactly as if its desktop had no tray.
 *
 * All entry points are [synchronized]: the lifecycle calls arrive from different threads and must never see
 * a half-shown tray.
 */
class Tray(
    private val model: TrayModel,
    private val onCommand: (String) -> Unit,
    private val os: String = System.getProperty("os.name").orEmpty(),
    private val address: String? = sessionBus(),
    /** The D-Bus item: (session-bus address, how to learn a panel appeared) -> the item. Calling the
     *  appearance callback removes the plain icon. Production builds a real [SniTray]. */
    private val sni: (busAddress: String, onPanelAppeared: () -> Unit) -> TrayBackend = { a, registered -> SniTray(model, onCommand, a, registered) },
    /** The AWT tray, built lazily behind the same swallow. */
    private val awt: () -> TrayBackend = { AwtTray(model, onCommand) },
) {
    // The D-Bus item, kept from the moment it is built even if its show() returns false, so a
    // panel that appears later can still call panelCame.
    private var item: TrayBackend? = null
    // Set only to an AWT tray whose show() returned true, so non-null means the plain icon is on
    // screen.
    private var plain: TrayBackend? = null

    /**
     * Put the tray on screen. true exactly when the user can now see it; false means the caller must keep
     * the window instead of hiding to a tray that is not there.
     */
    @Synchronized
    fun show(): Boolean {
        // A local copy, so the null check below holds inside the lambda.
        val address = address
        var shown = false
        if (os.contains("linux", ignoreCase = true) && !address.isNullOrBlank()) {
            // A throw from building or showing the item clears it, and the AWT tray is tried next.
            runCatching { sni(address, ::panelCame).also { item = it }.show() }
                .onSuccess { shown = it }
                .onFailure { item = null }
        }
        if (!shown) {
            // A tray that reports itself not shown is dropped rather than kept half-alive.
            runCatching { awt().let { stand -> if (stand.show()) stand else null } }
                .onSuccess { plain = it }
                .onFailure { plain = null } // a desktop whose lazy AWT throws: degrade to "no tray"
        }
        return shown || plain != null
    }

    /** A panel took the D-Bus item: the plain icon would only stack against it, so it goes. */
    @Synchronized
    internal fun panelCame() {
        // The item may call this from inside show() on the same thread; the monitor is reentrant,
        // so that does not deadlock.
        val old = plain ?: return
        // Cleared before removal, so a failing remove() is never retried and the icon is never
        // removed twice.
        plain = null
        runCatching { old.remove() }
    }

    /** State changed. Idempotent; a no-op while no tray is shown. */
    @Synchronized
    fun update(p: PlayerDto?) {
        // Each backend is fenced separately: one that throws does not keep the other from
        // updating.
        listOfNotNull(item, plain).forEach { way -> runCatching { way.update(p) } }
    }

    /** Take it down: every backend in use is removed and forgotten. */
    @Synchronized
    fun remove() {
        listOfNotNull(item, plain).forEach { way -> runCatching { way.remove() } }
        item = null
        plain = null
    }

    companion object {
        /**
         * Where the session's D-Bus lives: the advertised address, else the conventional socket under the
         * session runtime dir. The environment is the one input, so a test can run it on any box.
         */
        fun sessionBus(env: (String) -> String? = System::getenv): String? {
            // Only the first address of a semicolon-separated list is used: "a;b" gives "a". A
            // blank value falls through to the runtime-dir socket.
            env("DBUS_SESSION_BUS_ADDRESS")?.substringBefore(';')?.let { if (it.isNotBlank()) return it }
            val dir = env("XDG_RUNTIME_DIR")
            if (dir.isNullOrBlank()) return null
            val socket = Path.of(dir, "bus")
            // The socket file must exist; otherwise null, and show() goes straight to AWT.
            return if (Files.exists(socket)) "unix:path=$socket" else null
        }
    }
}
