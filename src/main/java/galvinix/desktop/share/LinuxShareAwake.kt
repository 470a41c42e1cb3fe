package galvinix.desktop.share

import galvinix.app.share.ShareAwake
import galvinix.app.share.ShareLog

import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.TimeUnit

/**
 * Holds a sleep inhibition by running `systemd-inhibit` and keeping the child alive.
 *
 * @param inhibit the systemd-inhibit executable, or null when it is absent
 */
class LinuxShareAwake(
    private val inhibit: Path? = find(),
    private val log: (String) -> Unit,
    private val who: String = "galvinix",
    private val start: (List<String>) -> Process = { cmd ->
        ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
    },
) : ShareAwake {
    // Non-null exactly while an inhibitor is held. hold and release set and clear it under the
    // lock.
    private var process: Process? = null
    // The missing-tool message is logged once per instance, not on every hold.
    private var saidMissing = false
    private var hooked = false

    @Synchronized
    override fun hold() {
        // Holding again while already held does nothing.
        if (process != null) return
        if (inhibit == null) {
            if (!saidMissing) log(ShareLog.notKeptAwake("there is no systemd-inhibit on this system"))
            saidMissing = true
            return
        }

        val child = try {
            start(command(inhibit.toString(), who))
        } catch (cause: Exception) {
            log(ShareLog.notKeptAwake("systemd-inhibit could not be started (${cause.javaClass.simpleName})"))
            return
        }
        // Set before onExit is attached, so stillHeld compares against this child.
        process = child

        // If the JVM exits without the share stopping, release the inhibitor ourselves.
        // SIGKILL does not run a shutdown hook, so a stray sleep inhibitor can outlive us.
        if (!hooked) {
            // The hook is added at most once and stays registered. If release already ran, it
            // finds nothing to release.
            hooked = true
            Runtime.getRuntime().addShutdownHook(Thread({ release() }, "share-awake-exit"))
        }

        // Runs on another thread after the child exits, so stillHeld takes the lock.
        child.onExit().thenAccept { ended ->
            // Only report it if it is still the inhibitor we are holding. A release kills systemd-inhibit,
            // which is not a failure.
            if (stillHeld(ended)) {
                log(ShareLog.notKeptAwake("systemd-inhibit ended (exit code ${ended.exitValue()})"))
            }
        }
    }

    @Synchronized
    private fun stillHeld(ended: Process): Boolean = process === ended

    @Synchronized
    override fun release() {
        val held = process ?: return
        // Cleared before killing, so the exit callback sees it as no longer held and logs nothing.
        process = null
        // Captured before the parent dies. After that its children are no longer its descendants.
        val descendants = held.descendants().toList()
        descendants.forEach { it.destroy() }
        held.destroy()
        // Two seconds' grace, then a forced kill.
        if (!held.waitFor(2, TimeUnit.SECONDS)) held.destroyForcibly()
        // Wait for each child to exit, and kill it if it has not done so within two seconds.
        for (child in descendants) {
            // get throws on timeout, so a child still running after two seconds is forced.
            val exited = runCatching { child.onExit().get(2, TimeUnit.SECONDS) }.isSuccess
            if (!exited) child.destroyForcibly()
        }
    }

    /** The inhibitor and everything it spawned. */
    @Synchronized
    fun processes(): List<ProcessHandle> {
        val held = process ?: return emptyList()
        // The inhibitor comes first, followed by its current descendants.
        return listOf(held.toHandle()) + held.descendants().toList()
    }

    // The inhibition lasts only as long as "sleep infinity" runs. find returns null for an empty
    // PATH and picks the first match in PATH order.
    companion object {
        /**
         * `block` mode refuses sleep outright, where `delay` would only postpone it.
         */
        fun command(inhibit: String, who: String): List<String> = listOf(
            inhibit,
            "--what=sleep",
            "--who=$who",
            "--why=Sharing the library with other devices",
            "--mode=block",
            "sleep",
            "infinity",
        )

        /** Looks for an executable systemd-inhibit on PATH. */
        fun find(path: String? = System.getenv("PATH")): Path? =
            path.orEmpty()
                .split(File.pathSeparator)
                .filter { it.isNotBlank() }
                .map { Path.of(it, "systemd-inhibit") }
                .firstOrNull { Files.isRegularFile(it) && Files.isExecutable(it) }
    }
}
