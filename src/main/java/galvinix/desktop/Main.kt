/*
 * Runs the desktop program from the command line. A first argument naming a check mode runs that
 * diagnostic and exits at once. Any other arguments go to Cli, and every line it prints is also
 * collected. Once Cli returns, reportStart tells the launcher the start step is over and, for a
 * failed windowless start, shows the collected text in an error dialog before the process exits
 * with Cli's code.
 */
package galvinix.desktop

import galvinix.app.data.LibraryRepository
import galvinix.app.data.ProgressEntity
import galvinix.desktop.data.DesktopDatabase
import java.awt.GraphicsEnvironment
import java.nio.file.Files
import java.nio.file.Path
import java.util.Collections
import javax.swing.JOptionPane
import kotlin.io.deleteRecursively
import kotlin.system.exitProcess
import kotlinx.coroutines.runBlocking

fun main(args: Array<String>) {
    // Each check mode ends the process before the loading note or Cli are touched; key-check exits
    // with the code keyCheck returns.
    if (args.firstOrNull() == "storage-check") { storageCheck(); exitProcess(0) }
    if (args.firstOrNull() == "key-check") exitProcess(keyCheck(checkStore(SecretStore.forSystem(DataDir(Path.of(args[1])))), ::println))
    if (args.firstOrNull() == "probe-check") { probeCheck(Path.of(args[1]), Path.of(args[2])); exitProcess(0) }
    if (args.firstOrNull() == "play-check") { playCheck(Path.of(args[1]), args[2]); exitProcess(0) }
    if (args.firstOrNull() == "tag-dump") { tagDump(Path.of(args[1]), Path.of(args[2]), args[3]); exitProcess(0) }
    if (args.firstOrNull() == "share-check") {
        // The value after "--port" is used when it parses as an integer, so "share-check /lib
        // --port 5000" gives 5000; a missing flag or a non-numeric value gives 47900.
        val port = args.indexOf("--port").takeIf { it > 0 }
            ?.let { args.getOrNull(it + 1)?.toIntOrNull() } ?: 47900
        exitProcess(shareCheck(Path.of(args[1]), port))
    }
    val windowless = System.getProperty("galvinix.windowless") == "true"
    val loading = System.getProperty("galvinix.loading")
    val note = Loading.text(loading, GraphicsEnvironment.isHeadless())
    note?.let { StartSignal.launcher.onSay = Loading.open(it) }
    // A synchronized list lets the printer callback add lines from any thread.
    val printed = Collections.synchronizedList(mutableListOf<String>())
    val code = try {
        Cli({ printed += it; println(it) }).run(args.toList())
    } catch (error: Throwable) {
        // Any throwable counts as exit code 1, and its text joins the printed lines shown on
        // failure.
        printed += error.toString()
        1
    }
    reportStart(windowless, code, printed.toList(), StartSignal.launcher::say) { text ->
        runCatching { JOptionPane.showMessageDialog(null, text, "Galvinix", JOptionPane.ERROR_MESSAGE) }
    }
    exitProcess(code)
}

/** What a windowless launch says when the boot failed; null when it started or has a window. */
fun startNote(windowless: Boolean, code: Int, printed: List<String>): String? {
    // A windowless failure with no printed lines, such as code 1, yields "Galvinix could not
    // start."
    if (!windowless || code == 0) return null
    return printed.joinToString("\n").ifBlank { "Galvinix could not start." }
}

/**
 * Settles a launch in order: the launch step is over whether it ended well or badly, then a
 * failed windowless start is handed to [show].
 */
fun reportStart(
    windowless: Boolean,
    code: Int,
    printed: List<String>,
    started: () -> Unit,
    show: (String) -> Unit,
) {
    // The launcher's wait is over once the start step has finished, either way.
    started()
    startNote(windowless, code, printed)?.let(show)
}

private fun storageCheck() = runBlocking {
    val dir = Files.createTempDirectory("abz-check")
    val file = dir.resolve("check.db")
    try {
        // The progress is written, the database closed, then reopened, so the check proves 61_000
        // survives a reopen.
        DesktopDatabase.open(file).let { db -> LibraryRepository(db.library()).saveProgress(ProgressEntity("k", 61_000, 1, 1.5f, false, 1L)); db.close() }
        val read = DesktopDatabase.open(file).let { db -> LibraryRepository(db.library()).progressOnce("k").also { db.close() } }
        println("java ${System.getProperty("java.version")} on ${System.getProperty("os.name")} ${System.getProperty("os.arch")}: storage ${if (read?.positionMs == 61_000L) "ok" else "WRONG ($read)"}")
    } finally {
        // The temporary folder is deleted even when the check throws.
        dir.toFile().deleteRecursively()
    }
}
