/*
 * Names the on-device file and URI for each cover of a shared library, and deletes a library's
 * covers together.
 */
package galvinix.app.share

import java.io.File

/** Where the covers of a shared library's books are kept on this device. */
interface CoverFiles {
    /**
     * The file is addressed by library name and key.
     */
    fun file(library: String, key: String): File

    fun uri(file: File): String

    /** Drops every cover of [library]. */
    fun delete(library: String)
}
