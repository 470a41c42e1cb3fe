/*
 * Writes each file under a hidden temporary name and then moves it into place atomically, so
 * readers only ever see complete files.
 */
package galvinix.app.backup

import java.io.File
import java.io.IOException
import java.io.OutputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption

/** A [BackupFolder] on disk; it is made on the first write. */
class DirectoryBackupFolder(private val dir: File) : BackupFolder {
    /**
     * A missing folder lists nothing.
     */
    override fun files(): List<File> = dir.listFiles()?.filter { it.isFile }.orEmpty()

    override fun file(name: String) = File(dir, name)

    override fun write(name: String, body: (OutputStream) -> Unit) {
        if (!dir.isDirectory && !dir.mkdirs()) throw IOException("cannot make the folder $dir")
        // A hidden temporary file in the same folder, so the move is a rename.
        val temp = File(dir, ".$name.tmp")
        try {
            temp.outputStream().use(body)
            Files.move(temp.toPath(), file(name).toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        } finally {
            // After a move the temp is already gone, and after a failed write this removes the
            // partial file. Its leading dot and .tmp ending keep it out of listed and prune.
            temp.delete()
        }
    }
}
