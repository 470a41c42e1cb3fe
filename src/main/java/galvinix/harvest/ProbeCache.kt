/*
 * Memoizes probe results per relative path in one JSON map, loaded lazily on the first get or put
 * and written back by flush. Harvester calls get and put per file and flush once at the end;
 * changed stays false until a put, so a scan that probes nothing writes nothing.
 */
package galvinix.harvest

import galvinix.core.model.Snapshot
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * What probing read from one library folder's audio files, kept in [dir]/probes.json so that a
 * rescan probes only new and changed files. An entry holds while the file's size and mtime and
 * [NativeProbe.VERSION] are the same. The folder is made on the first [flush] that has news.
 */
class ProbeCache(private val dir: Path) {
    @Serializable
    private class Cached(val size: Long, val mtime: Long, val version: Int, val info: Snapshot.AudioInfo)

    private val file = dir.resolve("probes.json")
    /**
     * ignoreUnknownKeys lets a file that holds more fields than Cached still decode.
     */
    private val json = Json { ignoreUnknownKeys = true }
    private val serializer = MapSerializer(String.serializer(), Cached.serializer())
    private val entries: MutableMap<String, Cached> by lazy {
        // A cache that cannot be read is only a slower scan: it starts empty.
        runCatching { json.decodeFromString(serializer, Files.readString(file)).toMutableMap() }.getOrElse { HashMap() }
    }
    private var changed = false

    /**
     * An entry stored for size 100, mtime 5 and VERSION 1 is ignored once the file is 101 bytes or
     * VERSION becomes 2; it stays in the map until put replaces it.
     */
    fun get(relPath: String, size: Long, mtime: Long): Snapshot.AudioInfo? =
        entries[relPath]?.takeIf { it.size == size && it.mtime == mtime && it.version == NativeProbe.VERSION }?.info

    fun put(relPath: String, size: Long, mtime: Long, info: Snapshot.AudioInfo) {
        entries[relPath] = Cached(size, mtime, NativeProbe.VERSION, info)
        changed = true
    }

    /** Writes the entries, through a temporary file so a reader never sees half of them. */
    fun flush() {
        if (!changed) return
        Files.createDirectories(dir)
        val tmp = dir.resolve("probes.json.tmp")
        // Entries for files no longer in the folder are written too, since put never removes any.
        Files.writeString(tmp, json.encodeToString(serializer, entries))
        // ATOMIC_MOVE needs the temporary file on the same file system as the target, which is why
        // it is made in dir.
        Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        changed = false
    }
}
