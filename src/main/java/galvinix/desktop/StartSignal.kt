package galvinix.desktop

import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.atomic.AtomicBoolean

/** Signals once that the program has started: runs [onSay] and creates the given file, if any. */
class StartSignal(private val file: String?) {

    private val said = AtomicBoolean()

    /** What to do the first time this is said. */
    @Volatile var onSay: () -> Unit = {}

    /** Only the first call does anything; failures are ignored. */
    fun say() {
        // Only the first caller across threads gets past this; later calls return even if that
        // first onSay failed.
        if (!said.compareAndSet(false, true)) return
        runCatching { onSay() }
        // Creates the file empty, or truncates it if it exists; a null or blank name skips this
        // step.
        if (!file.isNullOrBlank()) runCatching { Files.write(Path.of(file), ByteArray(0)) }
    }

    companion object {
        /** The launcher's signal: the file named in the system property `galvinix.started`. */
        val launcher = StartSignal(System.getProperty("galvinix.started"))
    }
}
