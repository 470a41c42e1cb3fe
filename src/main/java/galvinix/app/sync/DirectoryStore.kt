/*
 * Implements SyncStore on java.io files: list gives only plain files in the folder, read takes a
 * whole file, and write replaces a file by moving a temporary copy over it.
 */
package galvinix.app.sync

import java.io.File
import java.io.IOException
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption

/** A [SyncStore] over a plain folder [dir]; its sub-folders (such as `backups/`) are not listed. */
class DirectoryStore(private val dir: File) : SyncStore {
    /**
     * listFiles gives null for a missing or unreadable folder; the IOException thrown instead is
     * what SyncEngine reports as FOLDER.
     */
    override fun list(): List<SyncStore.Entry> =
        (dir.listFiles() ?: throw IOException("cannot be reached: $dir"))
            .filter { it.isFile }
            .map { SyncStore.Entry(it.name, it.length(), it.lastModified()) }

    override fun read(name: String): ByteArray = File(dir, name).readBytes()

    override fun write(name: String, bytes: ByteArray) {
        // Written beside the target under a hidden name, then moved over it.
        val tmp = File(dir, ".$name.tmp")
        tmp.writeBytes(bytes)
        try {
            // The leading dot keeps the temporary name out of SyncFile.isDeviceFile; the atomic
            // move lets readers see the old file or the new one, never a half-written one.
            Files.move(tmp.toPath(), File(dir, name).toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
        } catch (e: AtomicMoveNotSupportedException) {
            Files.move(tmp.toPath(), File(dir, name).toPath(), StandardCopyOption.REPLACE_EXISTING)
        }
    }
}
