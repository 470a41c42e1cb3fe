/*
 * Models the shared sync folder as a flat set of named files, listed with size and change time,
 * read whole and replaced whole.
 */
package galvinix.app.sync

/** The shared folder the devices' files live in. Every call may throw an [java.io.IOException]. */
interface SyncStore {
    /** The plain files at the folder's top level. */
    fun list(): List<Entry>

    /**
     * The whole content of the file [name].
     */
    fun read(name: String): ByteArray

    /** Replaces the file [name] whole, so a reader never sees half of it. */
    fun write(name: String, bytes: ByteArray)

    /** A file of the folder: its name, size and time of last change. */
    data class Entry(val name: String, val size: Long, val modified: Long)
}
