package galvinix.desktop

import java.nio.file.Path

/**
 * Everything the desktop app remembers between launches. One folder, chosen per OS:
 * `%LOCALAPPDATA%\audiobookz` on Windows, `~/.local/share/galvinix` elsewhere.
 *
 * Paths only — it never creates a folder.
 */
class DataDir(val root: Path) {
    val database: Path get() = root.resolve("library.db")

    val probeCache: Path get() = root.resolve("probe-cache")

    /** The cached scan of a remote server's library. */
    val webCache: Path get() = root.resolve("web-cache")

    /** The discovered servers. */
    val discovery: Path get() = root.resolve("discovery")

    /** Remembered decisions — see [DesktopSettings]. */
    val settings: Path get() = root.resolve("settings.json")

    val covers: Path get() = root.resolve("covers")

    /** This device's server token. */
    val token: Path get() = root.resolve("token")

    val pageLogin: Path get() = root.resolve("page-login")

    val server: Path get() = root.resolve("server.json")

    /** Rolling logs. */
    val logs: Path get() = root.resolve("logs")

    val shareSecrets: Path get() = root.resolve("sharing-secrets.json")

    val openRouterKey: Path get() = root.resolve("openrouter-key")

    /** The remote library's own database. */
    val remoteDatabase: Path get() = root.resolve("remote.db")

    /** The remote library's cover cache. */
    val remoteCovers: Path get() = root.resolve("remote-covers")

    companion object {
        // The environment and home are parameters so callers can pass them in. With LOCALAPPDATA
        // set to "C:\Local", the root is C:\Local\audiobookz.
        fun default(
            env: (String) -> String? = System::getenv,
            home: String = System.getProperty("user.home"),
        ): DataDir {
            // A blank LOCALAPPDATA counts as unset, so it falls back to the home path instead of
            // resolving to a relative "galvinix".
            val local = env("LOCALAPPDATA")?.takeIf { it.isNotBlank() }
            val path = if (local != null) {
                Path.of(local, "galvinix")
            } else {
                Path.of(home, ".local", "share", "galvinix")
            }
            return DataDir(path)
        }
    }
}
