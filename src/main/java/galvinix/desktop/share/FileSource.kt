package galvinix.desktop.share

import galvinix.app.cast.MediaSource

import java.io.InputStream
import java.nio.channels.Channels
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption

/** Serves a file from disk, jumping straight to the requested byte. */
class FileSource(private val path: Path) : MediaSource {
    /**
     * Measured once at construction. Later growth or truncation of the file is not reflected.
     */
    override val length: Long = Files.size(path)

    /**
     * Each open gets its own channel, which closing the stream also closes.
     */
    override fun open(offset: Long): InputStream =
        Channels.newInputStream(FileChannel.open(path, StandardOpenOption.READ).position(offset))
}
