/*
 * Saves and loads each library folder's online answers as a JSON file.
 */
package galvinix.app.scan

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import kotlinx.serialization.json.Json

/** Keeps each library folder's [Discovery] in [dir], as `<rootId>.json`. */
class DiscoveryStore(private val dir: File) {
    /** The folder's discovery; an empty one when none is stored or it does not read. */
    fun load(rootId: Long): Discovery =
        runCatching { JSON.decodeFromString(Discovery.serializer(), file(rootId).readText()) }.getOrDefault(Discovery())

    /** Stores the folder's discovery, whole or not at all. */
    fun save(rootId: Long, discovery: Discovery) {
        // The directory is created on the first save.
        Files.createDirectories(dir.toPath())
        // A temporary file of its own, so that a scan and a look-up saving at once do not write into one.
        val tmp = Files.createTempFile(dir.toPath(), "$rootId.json", ".tmp")
        // The whole document is written to the temporary file before it replaces the stored one,
        // so a failure here leaves the old file in place.
        Files.writeString(tmp, JSON.encodeToString(Discovery.serializer(), discovery))
        // Readers see either the old file or the new one, never a half-written file.
        Files.move(tmp, file(rootId).toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    }

    private fun file(rootId: Long) = File(dir, "$rootId.json")

    private companion object {
        // Fields the type does not know are skipped, so a file with extra fields still loads
        // instead of coming back empty.
        val JSON = Json { ignoreUnknownKeys = true }
    }
}
