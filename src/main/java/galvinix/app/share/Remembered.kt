package galvinix.app.share

import galvinix.app.library.LibraryId

/** A shared library this device paired with, and where it was last reached. */
data class Remembered(
    val id: LibraryId,
    val name: String,
    val reach: Reach,
    val host: String,
    val port: Int,
)
