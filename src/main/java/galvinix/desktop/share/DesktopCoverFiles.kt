package galvinix.desktop.share

import galvinix.app.share.CoverFiles
import java.io.File
import java.security.MessageDigest
import kotlin.io.deleteRecursively

/**
 * Keeps downloaded covers under [root], one folder per library.
 */
class DesktopCoverFiles(private val root: File) : CoverFiles {
    override fun file(library: String, key: String) = File(folder(library), name(key))

    override fun uri(file: File): String = file.toURI().toString()

    override fun delete(library: String) {
        // Removes every cover of that library at once.
        folder(library).deleteRecursively()
    }

    /** Named by a hash of the library, never the library itself. */
    private fun folder(library: String) = File(root, name(library))

    /**
     * The SHA-256 hex gives a fixed 64-character name, so any library or key text makes a valid
     * file name.
     */
    private fun name(text: String) =
        MessageDigest.getInstance("SHA-256")
            .digest(text.toByteArray())
            .joinToString("") { "%02x".format(it) }
}
