package galvinix.desktop.share

import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.PosixFilePermissions

import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * Keeps secrets in a JSON file on disk.
 */
class FileShareSecrets(val file: Path) : ShareSecrets {
    private val json = Json { prettyPrint = true }
    private val shape = MapSerializer(String.serializer(), String.serializer())

    /**
     * Each read reparses the whole file, so a missing or unparsable file yields null for every
     * kind.
     */
    @Synchronized override fun read(kind: String): String? = all()[kind]

    @Synchronized override fun write(kind: String, value: String?) {
        // A null value removes the kind. The file is rewritten even when nothing changed.
        val next = all().toMutableMap().apply {
            if (value == null) remove(kind) else put(kind, value)
        }
        file.toAbsolutePath().parent?.let(Files::createDirectories)

        // Write the new contents to a temporary file first, owner-only from the moment it exists
        // where POSIX permissions are supported, and only then move it over the real one. A crash
        // in between leaves the original intact rather than a truncated secrets file.
        val temp = file.resolveSibling(file.fileName.toString() + ".tmp")
        // createFile fails if the file already exists, so a temp file left by an interrupted write
        // is cleared first.
        Files.deleteIfExists(temp)
        if (Files.getFileStore(file.toAbsolutePath().parent).supportsFileAttributeView("posix")) {
            Files.createFile(temp, PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------")))
        } else {
            Files.createFile(temp)
        }
        Files.writeString(temp, json.encodeToString(shape, next))
        try {
            Files.move(temp, file, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
        } catch (_: AtomicMoveNotSupportedException) {
            // Where the store cannot move atomically, the replace still happens, just not as one
            // step.
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING)
        }
    }

    private fun all(): Map<String, String> {
        if (!Files.isRegularFile(file)) return emptyMap()
        // Malformed JSON counts as empty, so the next write replaces it with only the new entry.
        return runCatching { json.decodeFromString(shape, Files.readString(file)) }.getOrDefault(emptyMap())
    }
}
