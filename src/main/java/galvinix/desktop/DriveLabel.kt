package galvinix.desktop

import java.net.URI
import java.nio.file.Files
import java.nio.file.Path

/**
 * On Windows, the volume name of the drive a tree sits on, when the
 * tree is the drive's root directory. Null elsewhere, for non-root
 * paths, blank names or any failure.
 */
object DriveLabel {
    fun of(treeUri: String, os: String = System.getProperty("os.name").orEmpty()): String? {
        // Checked first, so other systems never parse the URI.
        if (!os.startsWith("Windows")) return null
        return try {
            // Anything but a file URI throws here and yields null.
            val root = Path.of(URI(treeUri))
            // Only a drive root has no parent.
            if (root.parent != null || !Files.isDirectory(root)) return null
            Files.getFileStore(root).name().trim().ifEmpty { null }
        } catch (_: Exception) {
            null
        }
    }
}
