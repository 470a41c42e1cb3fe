/*
 * Runs the desktop library from the command line and turns each invocation into an exit code.
 * `run` first removes the global `--data` option. It then sends `serve` and its options to the
 * injected `serve` function and handles `forget-page-password` under the instance lock without
 * opening the database. Every other command takes the lock, opens the database and goes to
 * `command`, which builds settings, the sync engine and the library for that one call. The
 * database is always closed and the lock released in `finally` blocks.
 */
package galvinix.desktop

import galvinix.app.data.BookEntity
import galvinix.app.data.LibraryRepository
import galvinix.app.sync.DirectoryStore
import galvinix.app.sync.SyncEngine
import galvinix.app.sync.SyncReport
import galvinix.app.sync.SyncRepository
import galvinix.app.ui.formatDurationShort
import galvinix.app.ui.formatTime
import galvinix.desktop.data.DesktopDatabase
import galvinix.desktop.data.DesktopSyncDb
import galvinix.harvest.NativeProbe
import galvinix.harvest.Prober
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first

/**
 * Command-line entry point. Exit codes: 0 done, 1 failed, 2 library in use,
 * 64 usage. [Prober] is injected; it defaults to [NativeProbe].
 *
 * Only `serve` stays open until it is stopped. Every other command does its
 * single task and returns.
 */
class Cli(
    private val out: (String) -> Unit,
    private val prober: Prober = NativeProbe(),
    /** Plays one book; defaults to this computer. */
    private val play: suspend (PlayRequest) -> Unit = { playOnThisMachine(it) },
    /** What `serve` does. */
    private val serve: (DataDir, browser: Boolean, network: Network?) -> Int = { data, browser, network ->
        Serve.run(data, browser, out, network = network)
    },
) {
    // Works on a mutable copy so recognised options can be removed. For example, ["--data", "/x",
    // "list"] becomes ["list"] with the library rooted at /x.
    fun run(arguments: List<String>): Int {
        val args = arguments.toMutableList()
        // Global option: one library directory per invocation.
        val data = args.indexOf("--data").let { i ->
            if (i < 0 || i + 1 >= args.size) DataDir.default()
            else DataDir(Path.of(args[i + 1]).also {
                // The value at i + 1 is removed before the flag at i, so index i still points at
                // the flag. In the other order the value would shift down to i.
                args.removeAt(i + 1)
                args.removeAt(i)
            })
        }

        // No command at all means `serve`. `--network` without folders
        // shares the home folder.
        if (args.isEmpty() || args[0] == "serve") {
            // When no command was given, drop(1) on the empty list leaves no options, so plain
            // `serve` defaults apply.
            val rest = args.drop(1).toMutableList()
            val folders = ArrayList<Path>()
            // Collects every `--folders <folder>` pair, so the flag may repeat. Each pass removes
            // the pair it found, so the next indexOf finds the following one.
            while (true) {
                val f = rest.indexOf("--folders")
                if (f < 0) break
                // A trailing `--folders` with no folder after it is a usage error.
                if (f + 1 >= rest.size) { out(USAGE); return 64 }
                folders.add(Path.of(rest[f + 1]))
                rest.removeAt(f + 1)
                rest.removeAt(f)
            }
            val network = rest.contains("--network")
            // Anything left after the folder pairs are removed, such as a stray path, counts as
            // unknown.
            val unknown = rest.any { it != "--no-browser" && it != "--network" }
            // Folders only make sense when sharing on the network, so giving them without
            // `--network` is a usage error.
            if (unknown || (folders.isNotEmpty() && !network)) {
                out(USAGE); return 64
            }
            return try {
                // The browser opens only for a local serve without `--no-browser`. With
                // `--network` and no folders, the user's home directory is shared.
                serve(
                    data,
                    !network && !rest.contains("--no-browser"),
                    if (network) Network(folders.ifEmpty { listOf(Path.of(System.getProperty("user.home"))) })
                    else null,
                )
            } catch (e: Exception) {
                // Reports the exception's class and message, for example "That did not work:
                // IOException: denied", and returns 1.
                out("That did not work: ${e.javaClass.simpleName}${e.message?.let { ": $it" } ?: ""}")
                1
            }
        }
        // Unknown commands fail with 64 before any lock is taken or file touched.
        if (args[0] !in COMMANDS) { out(USAGE); return 64 }

        // Refuses while another instance holds the library.
        if (args[0] == "forget-page-password") {
            val instance = SingleInstance(data.root)
            // Exit code 2 means another instance holds the library. The login file is deleted only
            // while this call holds the lock.
            return if (!instance.acquire()) {
                out("galvinix is running on ${data.root}: stop it first.")
                2
            } else try {
                Files.deleteIfExists(data.pageLogin)
                out("The page's password is forgotten. The next visitor sets a new one.")
                0
            } finally { instance.release() }
        }

        // One library, one writer: every command takes the lock first.
        val instance = SingleInstance(data.root)
        // Nullable so that `finally` closes the database only if `open` succeeded.
        var db: DesktopDatabase? = null
        try {
            // A `return` inside `try` still runs `finally`, so the lock release and database close
            // happen on every path.
            if (!instance.acquire()) {
                out("galvinix is already running on ${data.root}.")
                return 2
            }
            db = DesktopDatabase.open(data.database)
            // Bridges the suspending command into this synchronous entry point. The method returns
            // 0 only if the command finishes without throwing.
            runBlocking { command(args, data, db) }
            return 0
        } catch (e: Usage) {
            out(USAGE)
            return 64
        } catch (e: IllegalArgumentException) {
            out(e.message ?: "that cannot be done")
            return 1
        } catch (e: Exception) {
            out("That did not work: ${e.javaClass.simpleName}${e.message?.let { ": $it" } ?: ""}")
            return 1
        } finally {
            db?.close()
            instance.release()
        }
    }

    // Builds settings, the sync engine and the library fresh for each invocation, all sharing the
    // one open database.
    private suspend fun command(args: List<String>, data: DataDir, db: DesktopDatabase) {
        val settings = DesktopSettings(data.settings)
        val engine = SyncEngine(SyncRepository(DesktopSyncDb(db)), settings.deviceId, settings.deviceName)
        // The lambda reads `settings.syncFolder` each time it is called, so the library sees the
        // current setting rather than a copy.
        val library = DesktopLibrary(db, data, engine, prober, {
            settings.syncFolder?.let { Path.of(it) }
        })
        val repo = library.repo

        when (args[0]) {
            "add" -> {
                val folder = Path.of(args.getOrNull(1) ?: throw Usage())
                val id = library.addRoot(folder)
                out("Added $folder (library folder $id). Now run: scan")
            }
            "scan" -> {
                // `first()` takes the current snapshot of the roots flow instead of waiting for
                // updates.
                val roots = repo.roots().first()
                require(roots.isNotEmpty()) { "No library folder yet. First run: add <folder>" }
                for (root in roots) {
                    var last = 0L
                    // The first eligible update prints at once because `last` starts at 0. After
                    // that, progress prints at most every 2 seconds, and never while detecting or
                    // while the total is still 0.
                    val total = library.scan(root.id) { s ->
                        val now = System.currentTimeMillis()
                        if (!s.detecting && s.total > 0 && now - last >= 2_000) {
                            last = now
                            out("   reading files: ${s.done} of ${s.total}")
                        }
                    }
                    out("$total books in ${root.displayName}")
                }
            }
            "list" -> {
                val books = ordered(repo)
                out("${books.size} books")
                for ((i, b) in books.withIndex()) {
                    // A finished book shows "finished" whatever its position. Position 0 with no
                    // finish flag shows nothing.
                    val p = repo.progressOnce(b.bookKey)
                    val position = when {
                        p == null -> ""
                        p.finished -> " · finished"
                        p.positionMs > 0 -> " · at ${formatTime(p.positionMs)} (${percent(p.positionMs, b)} %)"
                        else -> ""
                    }
                    out(line(i + 1, b, position))
                }
            }
            "play" -> {
                // Book numbers are 1-based and use the same `ordered` sort as `list`, so the
                // number printed there selects the same book. A `--seconds` flag without an
                // integer after it is a usage error.
                val number = args.getOrNull(1)?.toIntOrNull() ?: throw Usage()
                // `--seconds N` limits the session to N seconds.
                val seconds = args.indexOf("--seconds").let { i ->
                    if (i < 0) null else args.getOrNull(i + 1)?.toIntOrNull() ?: throw Usage()
                }
                val books = ordered(repo)
                val book = books.getOrNull(number - 1)
                    ?: throw IllegalArgumentException("There is no book $number. See: list")
                // Relies on the book that was just listed still existing under its key.
                val bookWithFiles = repo.bookOnce(book.bookKey)!!
                play(PlayRequest(
                    repo,
                    settings,
                    bookWithFiles,
                    seconds,
                    "--mute" in args,
                    out,
                ))
            }
            "sync-folder" -> {
                val folder = Path.of(args.getOrNull(1) ?: throw Usage())
                require(Files.isDirectory(folder)) { "not a folder: $folder" }
                library.checkSyncFolder(folder)
                // Stored as an absolute, normalised path, so later runs from another working
                // directory find the same folder.
                settings.syncFolder = folder.toAbsolutePath().normalize().toString()
                out("The sync folder is ${settings.syncFolder}. Now run: sync")
            }
            "sync" -> {
                // Syncing needs a folder set by `sync-folder` first.
                val folder = settings.syncFolder?.let { Path.of(it) }
                    ?: throw IllegalArgumentException("No sync folder yet. First run: sync-folder <folder>")
                library.checkSyncFolder(folder)
                // The folder is read and written through `DirectoryStore`, so the sync runs on the
                // IO dispatcher.
                val report = withContext(Dispatchers.IO) {
                    engine.sync(DirectoryStore(folder.toFile()))
                }
                // Only an unreachable folder stops the sync; other problems
                // are reported by describe().
                if (report.error == SyncReport.Error.FOLDER) {
                    throw IllegalArgumentException("The sync folder cannot be reached: $folder")
                }
                out(describe(report))
            }
            "forget-page-password" -> Unit // handled before the writer lock (above)
            else -> Unit // "serve" is dispatched before this when()
        }
    }

    // Signals bad arguments. `run` turns it into the usage text and exit code 64.
    private class Usage : Exception()

    // By title, case-insensitive, then by location so equal titles keep a
    // stable order.
    private suspend fun ordered(repo: LibraryRepository) =
        repo.books().first().sortedWith(compareBy({ it.title.lowercase() }, { it.location }))

    // `%3d` right-aligns numbers up to three digits. Book 3 prints as "  3. Title — A, B ·
    // <duration><position>", and the author part is dropped when no authors are listed.
    private fun line(number: Int, b: BookEntity, position: String) =
        "%3d. %s%s · %s%s".format(
            number, b.title,
            b.authorList.joinToString(", ").takeIf { it.isNotBlank() }?.let { " — $it" } ?: "",
            formatDurationShort(b.durationSec), position,
        )

    // Converts milliseconds to a percentage of the duration in seconds: 1,800,000 ms in a 3,600 s
    // book gives 180,000 / 3,600 = 50. A zero or negative duration gives 0, and the result is
    // clamped to 0–100.
    private fun percent(positionMs: Long, b: BookEntity) =
        if (b.durationSec <= 0) 0L
        else Math.round((positionMs / 10.0) / b.durationSec).coerceIn(0, 100)

    // Builds one sentence for the device summary and one for each kind of problem, joined by
    // spaces.
    private fun describe(r: SyncReport): String {
        val parts = ArrayList<String>()
        // Name the devices that were merged.
        val who = when (val n = r.devices.size) {
            0 -> "Synced. No other device has written to the folder yet"
            1 -> "Synced with 1 other device (${r.devices[0]})"
            else -> "Synced with $n other devices (${r.devices.joinToString(", ")})"
        }
        // Device names are joined with commas. For example, two devices give "Synced with 2 other
        // devices (a, b): 5 records changed here."
        parts += "$who: ${r.changed} records changed here."
        if (r.error == SyncReport.Error.WRITE)
            parts += "This device's own file could not be written."
        if (r.damaged.isNotEmpty())
            parts += "Skipped, not readable: ${r.damaged.joinToString(", ")}."
        if (r.newer.isNotEmpty())
            parts += "Skipped, written by a newer version: ${r.newer.joinToString(", ")}."
        // Devices whose clock runs ahead of this computer's.
        if (r.clockAhead.isNotEmpty())
            parts += "The clock of ${r.clockAhead.joinToString(", ")} is ahead of this computer's."
        return parts.joinToString(" ")
    }

    companion object {
        /**
         * Printed for every usage error (exit code 64).
         */
        const val USAGE = "usage: [--data <folder>] [serve [--no-browser] [--network [--folders <folder>]...]] | " +
            "forget-page-password | add <folder> | scan | list | " +
            "play <number> [--seconds N] [--mute] | sync-folder <folder> | sync"
        /**
         * Omits `serve` because `run` dispatches it before checking this set.
         */
        private val COMMANDS = setOf(
            "add", "scan", "list", "play", "sync-folder", "sync", "forget-page-password",
        )
    }
}
