/*
 * Appends timed lines to the sharing log and keeps it near a size bound, with one older file
 * beside it. write is synchronized, so lines from several threads do not interleave and a rotation
 * happens once.
 */
package galvinix.desktop.share

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.time.Instant

/**
 * The sharing log, `share.log` in [folder]: one timed line each. Past [MAX_BYTES] the file
 * becomes `share.log.1` and a new one starts. Each line is also handed to [echo].
 */
class ShareLogFile(
    private val folder: Path,
    private val echo: (String) -> Unit = {},
) {
    private val file: Path get() = folder.resolve("share.log")

    @Synchronized
    fun write(line: String) {
        // A log that cannot be written must not stop sharing.
        runCatching {
            Files.createDirectories(folder)
            // The size is checked before writing, so the file can pass 512 KiB by one line; an
            // older share.log.1 is replaced.
            if (Files.isRegularFile(file) && Files.size(file) > MAX_BYTES) {
                Files.move(file, folder.resolve("share.log.1"), StandardCopyOption.REPLACE_EXISTING)
            }
            Files.writeString(file, "${Instant.now()} $line\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND)
        }
        // Echo runs even when writing the file failed.
        echo(line)
    }

    private companion object {
        const val MAX_BYTES = 512 * 1024L
    }
}
