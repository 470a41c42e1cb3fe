/*
 * Backups pass through this folder: BackupZip lists and prunes its files, and BackupRunner writes
 * each new backup into it and reads loads from it.
 */
package galvinix.app.backup

import java.io.File
import java.io.OutputStream

/** The folder backups are written to and listed from. */
interface BackupFolder {
    /** The files in the folder; none while it does not exist. */
    fun files(): List<File>

    fun file(name: String): File

    /** Writes the file [name] with [body]; it shows under its name only once complete. */
    fun write(name: String, body: (OutputStream) -> Unit)
}
